// Stand-in for the IAM token (sign-in) service: takes a password or AK/SK token request and, when
// the credentials are present, issues a fresh random token in the X-Subject-Token header.
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;

/**
 * IAM token service on any path. Accepts any non-empty credentials (no user database); empty ones
 * or an unparsable body get 401. Tokens live {@code lifetimeMinutes} (0 or less: already expired).
 */
public class IamStub extends StubServer {
    /** Timestamp format of expires_at/issued_at, e.g. 2026-12-17T12:30:00.000000Z. */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX");

    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile int lifetimeMinutes;

    public IamStub(int port, int lifetimeMinutes) throws IOException {
        super(port);
        this.lifetimeMinutes = lifetimeMinutes;
        start();
    }

    public IamStub(int port) throws IOException {
        this(port, 60);
    }

    /** Changes the lifetime of tokens issued from now on. */
    public void setLifetimeMinutes(int minutes) {
        lifetimeMinutes = minutes;
    }

    /** Checks the credentials of the request's method and answers 201 with a new token. */
    @Override
    protected void handle(Call call) throws IOException {
        call.require("POST");
        JSONObject auth;
        JSONObject identity;
        String method;
        try {
            auth = call.json().getJSONObject("auth");
            identity = auth.getJSONObject("identity");
            method = identity.getJSONArray("methods").getString(0);
        } catch (RuntimeException e) {
            throw new HttpError(401, "The request you have made requires authentication.");
        }
        String userName = switch (String.valueOf(method)) {
            case "password" -> {
                JSONObject user = path(identity, "password", "user");
                yield present(user.getString("name"), user.getString("password")) ? user.getString("name") : null;
            }
            case "hw_ak_sk" -> {
                String ak = path(identity, "hw_ak_sk", "access").getString("key");
                yield present(ak, path(identity, "hw_ak_sk", "secret").getString("key")) ? ak : null;
            }
            default -> null;
        };
        if (userName == null) {
            throw new HttpError(401, "The username, password or access key is empty or wrong.");
        }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        byte[] token = new byte[48];
        RANDOM.nextBytes(token);
        JSONObject user = obj("name", userName);
        String domain = path(identity, "password", "user", "domain").getString("name");
        if (domain != null) {
            user.put("domain", obj("name", domain));
        }
        call.setHeader("X-Subject-Token", "stub-" + HexFormat.of().formatHex(token));
        call.reply(201, obj("token", obj("expires_at", TIME.format(now.plusMinutes(lifetimeMinutes)),
            "issued_at", TIME.format(now), "methods", List.of(method), "user", user,
            "project", obj("name", path(auth, "scope", "project").getString("name")))));
    }

    /** Nested object at the given keys; an empty object where any level is missing. */
    private static JSONObject path(JSONObject root, String... keys) {
        JSONObject o = root;
        for (String key : keys) {
            o = o == null ? null : o.getJSONObject(key);
        }
        return o == null ? new JSONObject() : o;
    }

    private static boolean present(String... values) {
        for (String v : values) {
            if (v == null || v.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
