package com.taldenex.pangu.dev.sdk.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.skill.ask.DocAskMapReduceSkill;
import com.taldenex.pangu.dev.sdk.skill.ask.DocAskRefineSkill;
import com.taldenex.pangu.dev.sdk.skill.ask.DocAskStuffSkill;
import com.taldenex.pangu.dev.sdk.skill.summarize.DocSummarizeMapReduceSkill;
import com.taldenex.pangu.dev.sdk.skill.summarize.DocSummarizeRefineSkill;
import com.taldenex.pangu.dev.sdk.skill.summarize.DocSummarizeStuffSkill;
import com.taldenex.pangu.dev.sdk.template.PromptTemplate;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Checks the document ask and summarize skills in their stuff, refine and map-reduce forms. A fake
 * LLM records every prompt, and the tests count those prompts and read their text to see how each
 * form builds its calls and carries one answer into the next. Each answer is numbered by the count
 * of prompts so far, so "answer 4" means the fourth call. Map prompts are recognised by their
 * opening words and get a reply padded to 100 characters, which keeps reduce prompt lengths
 * predictable for the window test.
 */
class DocSkillsTest {
    private static final String QUESTION = "Which planet is the largest?";

    /**
     * JUnit 5 creates a new test instance for each test by default, so each test starts with an
     * empty list.
     */
    private final List<String> prompts = new ArrayList<>();

    /**
     * Records each prompt; map prompts get a 100-character answer, the others "answer N".
     */
    private final LLM llm = prompt -> {
        prompts.add(prompt);
        // "%-100s" pads the text with trailing spaces to 100 characters. The check needs
        // "document." with its period, so the stuff summary prompt, which opens "...the following
        // documents.", gets a short answer instead.
        String answer = prompt.startsWith("Extract from") || prompt.startsWith("Write a concise summary of the "
            + "following document.") ? String.format("%-100s", "extract " + prompts.size())
            : "answer " + prompts.size();
        return LLMResp.builder().answer(answer).build();
    };

    private static List<Document> docs(String... texts) {
        return Arrays.stream(texts).map(t -> Document.builder().pageContent(t).build()).collect(Collectors.toList());
    }

    private final List<Document> planets = docs("Jupiter is the largest planet.", "Mercury is the smallest planet.",
        "Saturn has rings.");

    @Test
    void asksQuestionsOverDocuments() {
        // The stuff form makes one call, with the documents numbered from 1 and the question last.
        assertEquals("answer 1", new DocAskStuffSkill(llm).executeWithDocs(planets, QUESTION));
        assertTrue(prompts.get(0).contains("Document 1:\nJupiter is the largest planet."));
        assertTrue(prompts.get(0).contains("Document 3:\nSaturn has rings."));
        assertTrue(prompts.get(0).endsWith("Question: " + QUESTION));

        // Refine makes one call per document (calls 2 to 4). Call 3 carries answer 2 as its
        // existing answer, and the last answer is the result.
        assertEquals("answer 4", new DocAskRefineSkill(llm).executeWithDocs(planets, QUESTION));
        assertTrue(prompts.get(1).contains("Jupiter is the largest planet."));
        assertTrue(prompts.get(2).contains("An existing answer is: answer 2"));
        assertTrue(prompts.get(2).contains("Mercury is the smallest planet."));

        // Map-reduce sends three map calls (5 to 7), each answered "extract N" padded. Call 8
        // reduces them, so extract 3 is "extract 7".
        assertEquals("answer 8", new DocAskMapReduceSkill(llm).executeWithDocs(planets, QUESTION));
        assertTrue(prompts.get(4).contains("Jupiter is the largest planet."));
        assertTrue(prompts.get(7).contains("Extract 3:\nextract 7"));
        assertEquals(8, prompts.size());
    }

    @Test
    void summarizesDocuments() {
        assertEquals("answer 1", new DocSummarizeStuffSkill(llm).executeWithDocs(planets, "planets"));
        assertTrue(prompts.get(0).startsWith("Write a concise summary of the following documents."));
        assertTrue(prompts.get(0).contains("Mercury is the smallest planet."));

        // Call 2 opens like a single-document summary, so it gets the padded "extract 2". Call 3
        // refines that into the result, "answer 3".
        assertEquals("answer 3", new DocSummarizeRefineSkill(llm).executeWithDocs(planets.subList(0, 2), "planets"));
        assertTrue(prompts.get(2).contains("An existing summary is: extract 2"));

        new DocSummarizeMapReduceSkill(llm).executeWithDocs(planets, "planets");
        // Map calls 4 to 6 are followed by the combine call 7, which lists extract 5 as summary 2.
        assertTrue(prompts.get(6).startsWith("Combine the following summaries into one concise summary."));
        assertTrue(prompts.get(6).contains("Summary 2:\nextract 5"));
        assertTrue(prompts.stream().allMatch(p -> p.contains("Focus of the summary: planets")));

        // with no question the summary has no focus
        prompts.clear();
        List<Document> two = planets.subList(0, 2);
        assertEquals("answer 1", new DocSummarizeStuffSkill(llm).executeWithDocs(two, null));
        assertEquals("answer 3", new DocSummarizeRefineSkill(llm).executeWithDocs(two, null));
        // With two documents, refine takes calls 2 and 3. Map-reduce then takes two map calls (4
        // and 5) and reduce call 6.
        assertEquals("answer 6", new DocSummarizeMapReduceSkill(llm).executeWithDocs(two, null));
        assertTrue(prompts.stream().noneMatch(p -> p.contains("Focus")));
    }

    @Test
    void refineAsksOncePerDocument() {
        // An empty document list still costs one call.
        new DocAskRefineSkill(llm).executeWithDocs(Collections.emptyList(), QUESTION);
        assertEquals(1, prompts.size());
        // Four documents make four calls, so the total goes from 1 to 5.
        new DocAskRefineSkill(llm).executeWithDocs(docs("a", "b", "c", "d"), QUESTION);
        assertEquals(5, prompts.size());
    }

    /**
     * Formats the real reduce template with padded extracts, just like the fake LLM's map answers.
     * This gives the prompt length that that many extracts would have, for use as a limit.
     */
    private static int reduceLength(int summaries) {
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("summaries", IntStream.range(0, summaries)
            .mapToObj(i -> Document.builder().pageContent(String.format("%-100s", "extract " + (i + 1))).build())
            .collect(Collectors.toList()));
        inputs.put("question", QUESTION);
        return new PromptTemplate(PromptRepoUtil.getCustomPrompt("documents/mapreduce_reduce.pt")).format(inputs)
            .length();
    }

    @Test
    void mapReduceReducesInWindowsWhileThePromptIsTooLong() {
        List<Document> five = docs("one", "two", "three", "four", "five");
        // three extracts fit under the limit, four reach it: windows [1, 2, 3] and [4, 5]
        String answer = new DocAskMapReduceSkill(llm).execute(five, QUESTION, reduceLength(4));
        // Five map calls, two window reduces (calls 6 and 7) and one final reduce (call 8) make
        // eight prompts. The window answers are short, so the final reduce of two fits.
        assertEquals(8, prompts.size());
        assertEquals("answer 8", answer);
        assertTrue(prompts.get(5).contains("Extract 3:") && !prompts.get(5).contains("Extract 4:"));
        assertTrue(prompts.get(6).contains("Extract 2:") && !prompts.get(6).contains("Extract 3:"));
        assertTrue(prompts.get(7).contains("Extract 1:\nanswer 6") && prompts.get(7).contains("Extract 2:\nanswer 7"));

        // each extract fits alone but no two together: the call ends with an error
        prompts.clear();
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class,
            () -> new DocAskMapReduceSkill(llm).execute(five, QUESTION, reduceLength(2)));
        assertEquals("single document is too long", e.getMessage());
    }
}
