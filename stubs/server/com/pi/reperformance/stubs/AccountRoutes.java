// Part of the replacement server (see ReplacementServer): accounts, sign-in and the profile.
package com.pi.reperformance.stubs;

import com.pi.reperformance.stubs.ReplacementServer.Account;
import com.pi.reperformance.stubs.ReplacementServer.Call;
import com.pi.reperformance.stubs.ReplacementServer.Refusal;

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
