/*
 * Obtains an IAM token for the SDK's calls. getTokenWithCache returns a token set directly in the
 * config when one is present. Otherwise it looks the token up in a cache keyed by identity fields,
 * calls getToken on a miss, and calls it once more when the cached token counts as expired.
 * getToken posts either an AK/SK or a user/password body to the configured IAM URL, then reads the
 * token string from the X-Subject-Token response header and its details from the JSON body.
 * Request and response failures surface as PanguDevSDKException.
 */
package com.taldenex.pangu.dev.sdk.client.iam;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Cache;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.CacheUtil;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;
import com.taldenex.pangu.dev.sdk.utils.SecurityUtil;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IAM服务的客户端类
 */
public class IAMClient {
    private static final Logger log = LoggerFactory.getLogger(IAMClient.class);

    /**
     *  token认证的方式：用户名密码
     */
    private static final String IDENTITY_METHOD = "password";

    /**
     *  token认证的方式：AK/SK
     */
    private static final String IDENTITY_METHOD_AK_SK = "hw_ak_sk";

    /**
     * IAM配置
     */
    private IAMConfig iamConfig;

    /**
     * Uses a config built from the builder's defaults, so the URL and credentials are whatever
     * those defaults hold.
     */
    public IAMClient() {
        this(IAMConfig.builder().build());
    }

    public IAMClient(IAMConfig iamConfig) {
        // The config is held by reference, not copied, so later changes to the same object affect
        // later token requests.
        this.iamConfig = iamConfig;
    }

    /**
     * Getter for property 'iamConfig'.
     *
     * @return Value for property 'iamConfig'.
     */
    public IAMConfig getIamConfig() {
        return iamConfig;
    }

    /**
     * 从缓存中获取用户的token
     * @return 用户的token
     */
    public String getTokenWithCache() {
        // 1. 提前配置好了X-AUTH-TOKEN
        if (iamConfig != null && StringUtils.isNotEmpty(iamConfig.getXAuthToken())) {
            // A preconfigured token bypasses both the cache and the expiry check.
            return iamConfig.getXAuthToken();
        }

        // 2. 未配置X-AUTH-TOKEN，调用方法动态获取之
        final Cache<String, Object> cache = CacheUtil.getCache();
        // On a miss the cache runs getToken to fill the entry; an exception from getToken
        // propagates and no entry is stored.
        UserToken userToken = (UserToken) cache.get(getCacheKey(), k -> getToken());

        // 若结果过期，尝试刷新一次
        if (userToken.isExpired()) {
            log.warn("IAM Token is expired!");
            // Only one refresh is tried, and the new token replaces the stale entry under the same
            // key without being checked for expiry itself.
            userToken = getToken();
            cache.put(getCacheKey(), userToken);
        }

        log.info("The latest token will be expired at {}", userToken.getIamTokenInfo().getExpiresTime());
        return userToken.getSubjectToken();
    }

    /**
     * 通过iam调用http请求获取用户token
     *
     * @return 用户的token
     */
    private UserToken getToken() {
        log.info("Get token from IAM");
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(iamConfig.getHttpConfig());
        // AK/SK is used only when both AK and SK are non-empty; if just one of them is set, the
        // password body is sent instead.
        String requestBody = (StringUtils.isNotEmpty(iamConfig.getAk()) && StringUtils.isNotEmpty(iamConfig.getSk()))
            ? JSON.toJSONString(getRequestAkSk()) : JSON.toJSONString(getRequest());
        HttpPost httpPost = new HttpPost(getURL());
        httpPost.setHeaders(getHeaders());
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        // Declared outside the try so the status and header checks below can use the response
        // after the body is parsed.
        CloseableHttpResponse response;
        UserToken userToken;
        try {
            response = httpClient.execute(httpPost);
            // The body is read and parsed before the status is checked, so a non-2xx body that
            // fastjson cannot map to UserToken fails here with the generic error rather than the
            // status-code message below.
            String responseStr = EntityUtils.toString(response.getEntity());
            userToken = JSON.parseObject(responseStr, UserToken.class);
        } catch (IOException e) {
            log.error("Get IAM token error");
            throw new PanguDevSDKException("Get IAM token error", e);
        } catch (ParseException e) {
            log.error("Get IAM token error: Converts entity to string failed: {}", e.getMessage());
            throw new PanguDevSDKException("Converts entity to string failed", e);
        } catch (Exception e) {
            log.error("Get IAM token error");
            throw new PanguDevSDKException("Get IAM token error", e);
        }
        // A 2xx status is required even when the body parsed; for example, a 401 with a JSON error
        // body ends here.
        if (!HttpUtil.is2xxSuccessful(response.getStatusLine().getStatusCode())) {
            log.error("Get IAM token error. Response code: {}, reason: {}", response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase());
            throw new PanguDevSDKException("Get IAM token error");
        }
        // The token string travels in this header, not in the body; only the first such header is
        // used.
        Header header = response.getFirstHeader("X-Subject-Token");
        if (header == null) {
            throw new PanguDevSDKException("Get IAM token error: response header is null");
        }

        if (userToken == null) {
            // 响应体解析结果为空
            throw new PanguDevSDKException("Get IAM token error: userToken is null");
        }

        // Joins the header value with the parsed details; subjectToken is what getTokenWithCache
        // finally returns.
        userToken.setSubjectToken(header.getValue());
        return userToken;
    }

    /**
     * 获取http请求头
     *
     * @return BasicHeader
     */
    private Header[] getHeaders() {
        return new Header[] {new BasicHeader("Content-Type", "application/json")};
    }

    /**
     * 获取http请求的url
     *
     * @return IAM服务的url
     */
    private String getURL() {
        String url = iamConfig.getIamUrl();
        // Checked at request time, not at construction, so a client without a URL fails on its
        // first fetch, and never fails when a preconfigured token is used.
        if (StringUtils.isBlank(url)) {
            throw new PanguDevSDKException("IAM url cannot be blank, please set IAM url first!");
        }

        return url;
    }

    /**
     * 构建请求请求body
     *
     * @return token请求的结构体IAMTokenReq
     */
    private IAMTokenReq getRequest() {
        // Password body: auth.identity carries methods ["password"] plus the user's name, password
        // and domain name, and auth.scope names the project; the method name must match the
        // identity branch that is filled in.
        return IAMTokenReq.builder().auth(IAMTokenReq.Auth.builder()
            .identity(IAMTokenReq.Auth.Identity.builder()
                .password(IAMTokenReq.Auth.Identity.Password.builder()
                    .user(IAMTokenReq.Auth.Identity.Password.User.builder().name(iamConfig.getIamUser())
                        .password(iamConfig.getIamPwd())
                        .domain(IAMTokenReq.Auth.Identity.Password.User.Domain.builder().name(iamConfig.getIamDomain())
                            .build()).build())
                    .build())
                .methods(Collections.singletonList(IDENTITY_METHOD)).build())
            .scope(IAMTokenReq.Auth.Scope.builder()
                .project(IAMTokenReq.Auth.Scope.Project.builder().name(iamConfig.getProjectName()).build()).build())
            .build()).build();
    }

    /**
     * 构建Ak+Sk的请求body
     *
     * @return token请求的结构体IAMTokenReq
     */
    private IAMTokenReq getRequestAkSk() {
        // AK/SK body: methods is ["hw_ak_sk"] and the identity holds the access and secret keys,
        // each wrapped in a Key object; the project scope is the same as in the password body.
        return IAMTokenReq.builder().auth(IAMTokenReq.Auth.builder()
            .identity(IAMTokenReq.Auth.Identity.builder()
                .methods(Collections.singletonList(IDENTITY_METHOD_AK_SK))
                .hwAkSk(IAMTokenReq.Auth.Identity.HwAkSk.builder()
                    .access(IAMTokenReq.Auth.Identity.HwAkSk.Key.builder().key(iamConfig.getAk()).build())
                    .secret(IAMTokenReq.Auth.Identity.HwAkSk.Key.builder().key(iamConfig.getSk()).build()).build())
                .build())
            .scope(IAMTokenReq.Auth.Scope.builder()
                .project(IAMTokenReq.Auth.Scope.Project.builder().name(iamConfig.getProjectName()).build()).build())
            .build()).build();
    }

    /**
     * SK and URL are not part of the key, so configs that differ only in those share one cached
     * token.
     */
    private String getCacheKey() {
        // Built by SecurityUtil.getUnionKey from domain, project, user and AK; changing any of
        // these four gives a separate cache entry and a fresh IAM request.
        return SecurityUtil.getUnionKey(iamConfig.getIamDomain(), iamConfig.getProjectName(), iamConfig.getIamUser(),
            iamConfig.getAk());
    }
}
