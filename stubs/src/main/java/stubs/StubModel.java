// Stand-in for the "model" behind the chat and embedding stand-ins: replies and vectors are
// computed from the request text with simple deterministic rules, no real model is involved.
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic text functions shared by the stand-ins: trigram embeddings, the chat reply, its
 * streamed pieces, word splitting and token usage.
 */
public final class StubModel {
    /** Length of every embedding vector. */
    public static final int DIMENSIONS = 64;

    /** A word: one Han character, or a run of other letters and digits. */
    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");

    private StubModel() {
    }

    /**
     * Hashed character-trigram counts of the text (padded at both ends, so even "" has one
     * trigram), L2-normalised. Same text, same vector.
     */
    public static float[] embed(String text) {
        String s = "\u0002\u0002" + (text == null ? "" : text) + "\u0003";
        float[] v = new float[DIMENSIONS];
        for (int i = 0; i + 3 <= s.length(); i++) {
            int h = s.substring(i, i + 3).hashCode() * 0x9E3779B1;
            v[h >>> 26] += 1;
        }
        double norm = 0;
        for (float x : v) {
            norm += x * x;
        }
        for (int i = 0; i < v.length; i++) {
            v[i] /= (float) Math.sqrt(norm);
        }
        return v;
    }

    /** The chat reply: "Answer: " plus the last non-blank line of the prompt. */
    public static String reply(String prompt) {
        String[] lines = (prompt == null ? "" : prompt).split("\\R");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].isBlank()) {
                return "Answer: " + lines[i].trim();
            }
        }
        return "Answer: (empty prompt)";
    }

    /** Streaming pieces of a reply: each word with its trailing whitespace; they join back to it. */
    public static List<String> pieces(String reply) {
        return Arrays.asList(reply.split("(?<=\\s)(?=\\S)"));
    }

    /** Lower-case words of the text (see {@link #WORD}). */
    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(text == null ? "" : text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    /** Usage block counting words as tokens. */
    static JSONObject usage(String prompt, String reply) {
        int p = words(prompt).size();
        int c = words(reply).size();
        return StubServer.obj("prompt_tokens", p, "completion_tokens", c, "total_tokens", p + c);
    }

    /** Content of the last entry of the request's "messages"; 400 if there is none. */
    static String lastMessage(JSONObject request) {
        JSONArray messages = request.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            throw new StubServer.HttpError(400, "messages must be a non-empty list");
        }
        JSONObject lastMessage = messages.getJSONObject(messages.size() - 1);
        String content = lastMessage == null ? null : lastMessage.getString("content");
        return content == null ? "" : content;
    }

    /**
     * Embedding answer for {@code {"input": [..]}} (a single string is accepted too):
     * {@code {"data":[{"index","object","embedding"}],"usage":{..}}}; 400 on no input.
     */
    static JSONObject embeddings(JSONObject request) {
        Object input = request.get("input");
        JSONArray texts = input instanceof String ? new JSONArray(List.of(input)) : request.getJSONArray("input");
        if (texts == null || texts.isEmpty()) {
            throw new StubServer.HttpError(400, "input must be a non-empty list of texts");
        }
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.getString(i);
            tokens += words(text).size();
            data.add(StubServer.obj("index", i, "object", "embedding", "embedding", embed(text)));
        }
        return StubServer.obj("data", data, "usage", StubServer.obj("prompt_tokens", tokens, "total_tokens", tokens));
    }
}
