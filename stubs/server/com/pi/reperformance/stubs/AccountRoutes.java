// Part of the replacement server (see ReplacementServer): accounts, sign-in and the profile.
package com.pi.reperformance.stubs;

import com.pi.reperformance.stubs.ReplacementServer.Account;
import com.pi.reperformance.stubs.ReplacementServer.Call;
import com.pi.reperformance.stubs.ReplacementServer.Refusal;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class AccountRoutes {
    private final ReplacementServer server;

    AccountRoutes(ReplacementServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "login/", this::login);
        server.route("POST", "create-account/", this::createAccount);
        server.route("POST", "reset-password/", this::resetPassword);
        server.route("POST", "submit-profile/", call -> {
            server.user(call).profile = call.body;
            return ReplacementServer.answer(null, "");
        });
        server.route("POST", "report-card/visibility/", call -> {
            server.user(call).isPublic = Boolean.parseBoolean(call.param("public"));
            return ReplacementServer.answer(null, "");
        });
        server.route("GET", "get-conference-mode/", call -> ReplacementServer.answer(
                java.util.Collections.singletonMap("conference_mode_on", false), ""));
        server.route("POST", "auth-token/", call -> ReplacementServer.answer(
                java.util.Collections.singletonMap("token", customToken(server.user(call).id)), ""));
        server.route("GET", "register_notifications/", call -> device(call, true));
        server.route("GET", "unregister_notifications/", call -> device(call, false));
        server.route("POST", "submit-profile-image/", this::submitProfileImage);
        server.route("GET", "profile-image/{}/", call -> {
            server.user(call);
            Account account = server.accounts.get(call.pathParams.get(0));
            if (account == null || account.profileImage == null) {
                throw new Refusal(404, "No profile picture.");
            }
            return imageAnswer(account);
        });
        server.route("GET", "profile-images/{}", call -> {
            Account account = server.accounts.get(call.pathParams.get(0));
            if (account == null || account.profileImage == null) {
                throw new Refusal(404, "No profile picture.");
            }
            return account.profileImage;
        });
    }

    /** A Firebase custom token naming the user: a JWT whose payload's uid is the account id. */
    static String customToken(String uid) {
        // Unlike a real Firebase custom token, which is signed with a service account's private
        // key (RS256) and carries iss, sub, aud, iat and exp claims besides uid, this one names
        // alg none, has an empty signature part after the final dot, and holds only the uid.
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"uid\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private Object device(Call call, boolean register) {
        Account account = server.user(call);
        String device = call.param("device_token");
        if (device == null || !"2".equals(call.param("device_type"))) {
            throw new Refusal(400, "A device type and token are needed.");
        }
        if (register) {
            // a device token belongs to the account that registered it last
            server.accounts.values().forEach(other -> other.deviceTokens.remove(device));
            account.deviceTokens.add(device);
        } else {
            account.deviceTokens.remove(device);
        }
        return ReplacementServer.answer(null, "");
    }

    private Object imageAnswer(Account account) {
        return ReplacementServer.answer(java.util.Collections.singletonMap("image", server.profileImageUrl(account)), "");
    }

    /** Takes the one image part of a multipart body. */
    private Object submitProfileImage(Call call) {
        Account account = server.user(call);
        String type = String.valueOf(call.contentType);
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || at < 0) {
            throw new Refusal(400, "The picture is missing.");
        }
        String body = new String(call.rawBody, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + "boundary=".length());
        int start = body.indexOf("\r\n\r\n", body.indexOf(boundary)) + 4;
        int end = body.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < start || end == start) {
            throw new Refusal(400, "The picture is missing.");
        }
        account.profileImage = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        account.profileImageVersion++;
        return imageAnswer(account);
    }

    private Account byEmail(String email) {
        for (Account account : server.accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private Object login(Call call) {
        String facebookId = call.param("facebook_user_id");
        Account account = null;
        if (facebookId != null) {
            if (call.param("facebook_access_token") == null) {
                throw new Refusal(401, "Facebook did not confirm this login.");
            }
            for (Account known : server.accounts.values()) {
                if (facebookId.equals(known.facebookId)) {
                    account = known;
                }
            }
            if (account == null) {
                account = server.newAccount();
                account.facebookId = facebookId;
            }
        } else {
            String email = call.param("username");
            account = email == null ? null : byEmail(email);
            if (account == null || !account.password.equals(call.param("password"))) {
                throw new Refusal(401, "Wrong email or password.");
            }
        }
        return signedIn(account);
    }

    private Object createAccount(Call call) {
        for (String field : new String[]{"first_name", "last_name", "email", "password"}) {
            String value = call.param(field);
            if (value == null || value.trim().isEmpty()) {
                throw new Refusal(400, "Please fill in your " + field.replace('_', ' ') + ".");
            }
        }
        if (byEmail(call.param("email")) != null) {
            throw new Refusal(409, "An account with this email already exists.");
        }
        Account account = server.newAccount();
        account.email = call.param("email").trim();
        account.password = call.param("password");
        account.firstName = call.param("first_name");
        account.lastName = call.param("last_name");
        return signedIn(account);
    }

    private Object signedIn(Account account) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", server.issueToken(account));
        data.put("user_id", account.id);
        data.put("first_name", account.firstName);
        data.put("last_name", account.lastName);
        return ReplacementServer.answer(data, "");
    }

    private Object resetPassword(Call call) {
        String email = call.param("email");
        Account account = email == null ? null : byEmail(email);
        if (account == null) {
            throw new Refusal(404, "There is no account with this email.");
        }
        return ReplacementServer.answer(null, "We sent a link to reset your password to " + account.email + ".");
    }
}
