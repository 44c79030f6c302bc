package com.taldenex.pangu.dev.sdk.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldenex.pangu.dev.sdk.api.annotation.AgentTool;
import com.taldenex.pangu.dev.sdk.api.annotation.AgentToolParam;
import com.taldenex.pangu.dev.sdk.api.tool.AnnotatedTool;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.retriever.bo.RetrievedTool;
import com.taldenex.pangu.dev.sdk.template.schema.LLMJsonSchema;
import com.taldenex.pangu.dev.sdk.template.schema.SchemaGen;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.junit.jupiter.api.Test;

/**
 * Defines small tools with the AgentTool annotation and checks what AnnotatedTool builds from it
 * and from the tool's input type. A String input is a single input passed under the key "arg", and
 * a class input is a JSON object built from its fields marked with AgentToolParam. The tests run
 * tools from JSON, describe them as ToolBo and as Pangu function JSON, generate JSON schemas from
 * annotated fields, and store and fetch tools in two in-memory providers.
 */
class AgentToolTest {
    @AgentTool(toolId = "upper", toolName = "Upper case", toolPrinciple = "turns a text into upper case",
        inputDesc = "the text", outPutDesc = "the text in upper case")
    public static class UpperTool extends AnnotatedTool<String, String> {
        @Override
        public String run(String text) {
            return text.toUpperCase();
        }
    }

    @Data
    public static class Order {
        /**
         * No required flag is given here, yet the schema at 467 lists item as required.
         */
        @AgentToolParam(description = "name of the item")
        private String item;

        @AgentToolParam(description = "how many items", required = false)
        private Integer count;
    }

    @AgentTool(toolId = "price", toolName = "Price", toolPrinciple = "prices an order at 2.5 an item",
        inputDesc = "the order", outPutDesc = "the price")
    public static class PriceTool extends AnnotatedTool<Order, Double> {
        @Override
        public Double run(Order order) {
            // The price is the item name's length plus 2.5 per item, and a missing count counts as
            // 1. So "pen" with 4 gives 3 + 10 = 13, and "book" alone gives 4 + 2.5 = 6.5.
            return order.getItem().length() + (order.getCount() == null ? 1 : order.getCount()) * 2.5;
        }
    }

    @AgentTool(toolId = "words", toolName = "Words", toolPrinciple = "splits a text into words",
        inputDesc = "the text", outPutDesc = "the words")
    public static class WordsTool extends AnnotatedTool<String, List<String>> {
        @Override
        public List<String> run(String text) {
            return Arrays.asList(text.split(" "));
        }
    }

    public static class NoAnnotationTool extends AnnotatedTool<String, String> {
        @Override
        public String run(String text) {
            return text;
        }
    }

    @Test
    void runsDeclaredToolsFromJson() {
        UpperTool upper = new UpperTool();
        assertTrue(upper.isSingleInput());
        assertEquals("HELLO", upper.runFromJson("{\"arg\":\"hello\"}"));

        PriceTool price = new PriceTool();
        assertFalse(price.isSingleInput());
        assertEquals(3 + 4 * 2.5, price.runFromJson("{\"item\":\"pen\",\"count\":4}"));
        assertEquals(4 + 2.5, price.runFromJson("{\"item\":\"book\"}"));
        assertEquals("price", price.getToolId());

        // The constructor itself throws, so the constructor reference is the executable under
        // test.
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class, NoAnnotationTool::new);
        assertEquals("the AnnotatedTool must annotated by AgentTool", e.getMessage());
    }

    @Test
    void describesToolsForModel() {
        ToolBo simple = ToolHelper.getToolBo(new UpperTool());
        assertEquals("upper", simple.getName());
        // The description joins toolName and toolPrinciple with ", ".
        assertEquals("Upper case, turns a text into upper case", simple.getDesc());
        assertEquals("the text, type: String", simple.getInputSchema());
        assertEquals("the text in upper case, type: String", simple.getOutputSchema());
        JSONObject function = JSON.parseObject(simple.getPanguFunction());
        // The function name is "plugins|" followed by the tool id. Each argument reads "Type:
        // description".
        assertEquals("plugins|upper", function.getString("name"));
        assertEquals("String: the text", function.getJSONObject("arguments").getString("arg"));

        ToolBo object = ToolHelper.getToolBo(new PriceTool());
        assertTrue(object.getInputSchema().startsWith("the order, a JSON object of this JSON schema: {"));
        // The schema text starts at the first '{' after the input description.
        JSONObject schema = JSON.parseObject(object.getInputSchema().substring(object.getInputSchema().indexOf('{')));
        assertEquals("object", schema.getString("type"));
        assertEquals(Collections.singletonList("item"), schema.getJSONArray("required"));
        assertEquals("how many items", schema.getJSONObject("properties").getJSONObject("count").getString("description"));
        assertEquals("the price, type: Double", object.getOutputSchema());
        JSONObject arguments = JSON.parseObject(object.getPanguFunction()).getJSONObject("arguments");
        assertEquals("String: name of the item", arguments.getString("item"));
        assertEquals("Integer: how many items", arguments.getString("count"));
        // Two separate instances produce identical function text.
        assertEquals(object.getPanguFunction(), new PriceTool().getPanguFunction());
        // a list result is one entry, like a simple type
        assertEquals("List: the words", JSON.parseObject(new WordsTool().getPanguFunction())
            .getJSONObject("results").getString("arg"));
    }

    @Data
    public static class Basket {
        @AgentToolParam(description = "the orders")
        private List<Order> orders;

        @AgentToolParam(description = "the buyer", required = false)
        private Order sample;
    }

    @Test
    void schemaListsRequiredPropertiesOnTheirParent() {
        LLMJsonSchema schema = SchemaGen.genSchema(Basket.class);
        // Only orders is required at the top level, since sample sets required = false.
        assertEquals(Collections.singletonList("orders"), schema.getRequired());
        LLMJsonSchema orders = schema.getProperties().get("orders");
        // the flag read from the property is moved to the parent's list
        assertEquals(null, orders.getRequired());
        assertEquals(Collections.singletonList("item"), orders.getItems().getRequired());
        // an optional property lists its own required properties too
        assertEquals(Collections.singletonList("item"), schema.getProperties().get("sample").getRequired());
    }

    @Test
    void providersKeepTheSameTools() {
        UpperTool upper = new UpperTool();
        PriceTool price = new PriceTool();
        InMemoryToolProvider retrieved = new InMemoryToolProvider();
        ToolProviderInMemory byId = new ToolProviderInMemory();
        // add returns the tool ids in the order the tools were given.
        assertEquals(Arrays.asList("upper", "price"), retrieved.add(Arrays.asList(upper, price)));
        byId.add(Arrays.asList(upper, price));

        List<Tool> tools = retrieved.provide(Arrays.asList(RetrievedTool.builder().toolId("price").build(),
            RetrievedTool.builder().toolId("unknown").build()), "how much is a pen");
        assertEquals(1, tools.size());
        assertSame(price, tools.get(0));
        assertSame(price, byId.provide(Collections.singletonList("price")).get(0));

        retrieved.remove(Collections.singletonList("price"));
        byId.remove(Collections.singletonList("price"));
        // After remove, a retrieved id that is no longer stored gives an empty list.
        assertTrue(retrieved.provide(Collections.singletonList(RetrievedTool.builder().toolId("price").build()), "")
            .isEmpty());
        // Ids that are not stored are skipped, so only upper comes back.
        assertEquals(Collections.singletonList(upper), byId.provide(Arrays.asList("price", "upper")));
    }
}
