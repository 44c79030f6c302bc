/*
 * Runs CSSClient against the stub servers of StubsTestBase for embeddings and for splitting
 * documents. Splitting submits a task, then fetches its result by task id. Each path runs once
 * with IAM enabled and once with it disabled. With IAM enabled, the IAM stub's token arrives at
 * the CSS stub as the x-auth-token header. With it disabled, that header is absent.
 */
package com.taldenex.pangu.dev.sdk.client.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.StubsTestBase;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.doc.splitter.config.SplitConfig;
import com.taldenex.pangu.dev.sdk.api.embedings.config.EmbeddingConfig;
import com.taldenex.pangu.dev.sdk.client.css.doc.splitter.CSSDocResultResp;
import com.taldenex.pangu.dev.sdk.client.css.doc.splitter.Doc;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.SecurityUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSSClientTest extends StubsTestBase {
    /**
     * Points IAM at the IAM stub. The user name comes from SecurityUtil.getUUID(), and the other
     * credentials are fixed.
     */
    private static IAMConfig iam(boolean disabled) {
        return IAMConfig.builder().disabled(disabled).iamUrl(stubs.iam().url()).iamUser(SecurityUtil.getUUID())
            .iamPwd("pwd").iamDomain("d").projectName("p").build();
    }

    @Test
    void embeddings() {
        CSSClient client = new CSSClient(EmbeddingConfig.builder().url(stubs.css().url() + "/embedding")
            .iamConfig(iam(true)).build());
        List<List<Float>> vectors = client.createEmbeddings(Arrays.asList("green tea", "black coffee"));
        assertEquals(2, vectors.size());
        // The two texts give different vectors.
        assertNotEquals(vectors.get(0), vectors.get(1));
        // Embedding "black coffee" alone gives the same vector it got as the second item of the
        // batch.
        assertEquals(vectors.get(1), client.createEmbeddings("black coffee").get(0));
        // lastHeader reads the most recent request to the CSS stub, which was sent with IAM
        // disabled.
        assertNull(stubs.css().lastHeader("x-auth-token"));

        CSSClient withIam = new CSSClient(EmbeddingConfig.builder().url(stubs.css().url()).iamConfig(iam(false))
            .build());
        assertEquals(1, withIam.createEmbeddings("tea").size());
        assertTrue(stubs.css().lastHeader("x-auth-token").startsWith("stub-"));

        // The empty string is rejected with this message.
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class, () -> client.createEmbeddings(""));
        assertEquals("Embedding query cannot be empty!", e.getMessage());
    }

    @Test
    void splitsUploadedDocuments(@TempDir Path dir) throws IOException {
        Path report = dir.resolve("report.txt");
        // A blank line separates paragraphs and the form feed \f starts a new page. In paragraph
        // mode page 1 holds "Sales grew in spring." and "Costs fell.", and page 2 holds "Outlook:
        // stable.".
        Files.write(report, "Sales grew in spring.\n\nCosts fell.\fOutlook: stable.".getBytes(StandardCharsets.UTF_8));
        CSSClient client = new CSSClient(SplitConfig.builder().url(stubs.css().url()).filePath(report.toString())
            .mode("paragraph").iamConfig(iam(false)).build());
        // submitTask returns the id that getTaskResult needs. The header check must follow right
        // after it, while submitTask is still the latest request.
        String taskId = client.submitTask().getTaskId();
        assertTrue(stubs.css().lastHeader("x-auth-token").startsWith("stub-"));
        CSSDocResultResp result = client.getTaskResult(taskId);
        assertEquals("success", result.getTaskStatus());
        Doc doc = result.getResult();
        assertEquals("report.txt", doc.getDocName());
        assertEquals("txt", doc.getDocType());
        // The reported file size equals the file's byte count on disk.
        assertEquals(Files.size(report), doc.getFileSize());
        assertEquals(2, doc.getPages().size());
        assertEquals(2, doc.getPages().get(1).getPageNum());
        assertEquals("Costs fell.", doc.getPages().get(0).getComponents().get(1).getText());
        assertEquals("Outlook: stable.", doc.getPages().get(1).getComponents().get(0).getText());

        Path notes = dir.resolve("notes.md");
        Files.write(notes, "Buy milk.".getBytes(StandardCharsets.UTF_8));
        CSSClient noIam = new CSSClient(SplitConfig.builder().url(stubs.css().url()).filePath(notes.toString())
            .mode("paragraph").iamConfig(iam(true)).build());
        // With IAM disabled and a .md file, the single paragraph comes back as the only component
        // of page 1.
        Doc other = noIam.getTaskResult(noIam.submitTask().getTaskId()).getResult();
        assertEquals("Buy milk.", other.getPages().get(0).getComponents().get(0).getText());
        // A task id that was never submitted makes getTaskResult throw.
        assertThrows(PanguDevSDKException.class, () -> noIam.getTaskResult("unknown"));
    }
}
