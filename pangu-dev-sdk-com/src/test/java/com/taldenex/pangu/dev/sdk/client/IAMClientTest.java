/*
 * Checks IAMClient token fetching and caching against the IAM server in stubs. Tokens are fetched
 * once per user and reused by Pangu and Gallery clients, and fetched again once expired. They can
 * be requested with a password or with AK/SK, or taken from a preset value. A blank URL or a
 * refused password surfaces as PanguDevSDKException, and the last test checks UserToken expiry
 * directly.
 */
package com.taldenex.pangu.dev.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldenex.pangu.dev.sdk.StubsTestBase;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfigGallery;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMModuleConfig;
import com.taldenex.pangu.dev.sdk.client.gallery.GalleryClient;
import com.taldenex.pangu.dev.sdk.client.iam.IAMClient;
import com.taldenex.pangu.dev.sdk.client.iam.IAMTokenInfo;
import com.taldenex.pangu.dev.sdk.client.iam.UserToken;
import com.taldenex.pangu.dev.sdk.client.pangu.PanguClient;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.SecurityUtil;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class IAMClientTest extends StubsTestBase {
    /**
     * A user of its own for each test, since tokens are cached process-wide.
     */
    private static IAMConfig.IAMConfigBuilder account() {
        // A random UUID as user name gives each call a cache key no other test shares.
        return IAMConfig.builder().iamUrl(stubs.iam().url() + "/v3/auth/tokens").iamUser(SecurityUtil.getUUID())
            .iamPwd("secret").iamDomain("domain").projectName("project");
    }

    @Test
    void clientsSendTheCachedToken() {
        IAMConfig iam = account().build();
        LLMConfig config = LLMConfig.builder().llmModuleConfig(LLMModuleConfig.builder().url(stubs.pangu().url())
            .build()).iamConfig(iam).build();
        new PanguClient(config).createChat("first");
        String token = stubs.pangu().lastHeader("x-auth-token");
        assertTrue(token.startsWith("stub-"));
        // Request count after the first fetch; the next two clients must not raise it, since they
        // reuse the cached token.
        int fetched = stubs.iam().requestCount();
        new PanguClient(config).createStreamChat("second", new RecordingCallBack());
        new GalleryClient(LLMConfigGallery.builder().llmModuleConfig(LLMModuleConfig.builder()
            .url(stubs.gallery().url()).build()).iamConfig(iam).build()).createChat("third");
        assertEquals(token, stubs.pangu().lastHeader("x-auth-token"));
        assertEquals(token, stubs.gallery().lastHeader("x-auth-token"));
        assertEquals(fetched, stubs.iam().requestCount());

        // The last IAM body is the password request, whose auth.identity.password.user part
        // carries the user name and domain.
        JSONObject user = JSON.parseObject(stubs.iam().lastBody()).getJSONObject("auth").getJSONObject("identity")
            .getJSONObject("password").getJSONObject("user");
        assertEquals(iam.getIamUser(), user.getString("name"));
        assertEquals("domain", user.getJSONObject("domain").getString("name"));
    }

    @Test
    void tokensAreCachedPerUserAndFetchedAgainOnceExpired() {
        int before = stubs.iam().requestCount();
        // Two different random users each cost one fetch and receive different tokens.
        String first = new IAMClient(account().build()).getTokenWithCache();
        String second = new IAMClient(account().build()).getTokenWithCache();
        assertNotEquals(first, second);
        assertEquals(before + 2, stubs.iam().requestCount());

        IAMConfig shortLived = account().build();
        // A zero lifetime puts expiry inside the 30-second margin, so the cached token counts as
        // expired and the second client fetches again; finally restores 60 minutes for other
        // tests.
        stubs.iam().setLifetimeMinutes(0);
        try {
            new IAMClient(shortLived).getTokenWithCache();
            int afterFirst = stubs.iam().requestCount();
            new IAMClient(shortLived).getTokenWithCache();
            assertEquals(afterFirst + 1, stubs.iam().requestCount());
        } finally {
            stubs.iam().setLifetimeMinutes(60);
        }
    }

    @Test
    void akSkPresetTokenAndMistakes() {
        // With AK/SK the body uses the method hw_ak_sk and carries the access key.
        IAMConfig akSk = IAMConfig.builder().iamUrl(stubs.iam().url()).iamUser(SecurityUtil.getUUID()).ak("my-ak")
            .sk("my-sk").projectName("project").build();
        assertTrue(new IAMClient(akSk).getTokenWithCache().startsWith("stub-"));
        JSONObject identity = JSON.parseObject(stubs.iam().lastBody()).getJSONObject("auth")
            .getJSONObject("identity");
        assertEquals("hw_ak_sk", identity.getJSONArray("methods").getString(0));
        assertEquals("my-ak", identity.getJSONObject("hw_ak_sk").getJSONObject("access").getString("key"));
        // other keys with no user name get a token of their own
        IAMConfig.IAMConfigBuilder noUser = IAMConfig.builder().iamUrl(stubs.iam().url())
            .projectName(SecurityUtil.getUUID());
        // The random project name keeps these entries apart from other tests.
        assertNotEquals(new IAMClient(noUser.ak("ak-1").sk("sk-1").build()).getTokenWithCache(),
            new IAMClient(noUser.ak("ak-2").sk("sk-2").build()).getTokenWithCache());

        int before = stubs.iam().requestCount();
        // Neither the preset token nor the blank URL sends an IAM request, as the count check
        // after them shows.
        assertEquals("preset", new IAMClient(account().xAuthToken("preset").build()).getTokenWithCache());
        PanguDevSDKException blank = assertThrows(PanguDevSDKException.class,
            () -> new IAMClient(account().iamUrl(" ").build()).getTokenWithCache());
        assertEquals("IAM url cannot be blank, please set IAM url first!", blank.getMessage());
        assertEquals(before, stubs.iam().requestCount());

        // An empty password is refused by the IAM server and reported as the generic Get IAM token
        // error.
        PanguDevSDKException refused = assertThrows(PanguDevSDKException.class,
            () -> new IAMClient(account().iamPwd("").build()).getTokenWithCache());
        assertEquals("Get IAM token error", refused.getMessage());
    }

    /**
     * Builds a token that expires the given seconds from now, written in UTC with six fraction
     * digits and a Z offset.
     */
    private static UserToken tokenExpiringIn(long seconds) {
        IAMTokenInfo info = new IAMTokenInfo();
        info.setExpiresTime(OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(seconds)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")));
        return new UserToken("token", info);
    }

    @Test
    void tokenCountsAsExpiredThirtySecondsEarly() {
        // Expiry 600 s ahead is valid; 20 s ahead falls inside the 30-second margin; a past time,
        // missing info or an unparseable time all count as expired.
        assertFalse(tokenExpiringIn(600).isExpired());
        assertTrue(tokenExpiringIn(20).isExpired());
        assertTrue(tokenExpiringIn(-60).isExpired());
        assertTrue(new UserToken("token", null).isExpired());
        IAMTokenInfo badFormat = new IAMTokenInfo();
        badFormat.setExpiresTime("2099-01-01 00:00:00");
        assertTrue(new UserToken("token", badFormat).isExpired());
    }
}
