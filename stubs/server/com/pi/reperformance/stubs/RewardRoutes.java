// Part of the replacement server (see ReplacementServer): credits and the rewards bought with them.
package com.pi.reperformance.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pi.reperformance.stubs.ReplacementServer.Account;
import com.pi.reperformance.stubs.ReplacementServer.Call;
import com.pi.reperformance.stubs.ReplacementServer.Refusal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sells and redeems rewards from the rewards.json catalogue. The price is checked against the
 * balance from ExerciseRoutes.credits and is pro_credits when pro_user is "true". A purchase adds
 * the price to creditsSpent and stores false, which blocks another purchase until redeem turns it
 * to true. At 0.10 dollars a credit, 10 credits show as 1.0 dollars.
 */
final class RewardRoutes {
    /** A credit is worth ten cents. */
    static final double DOLLARS_PER_CREDIT = 0.10;

    private final ReplacementServer server;
    private final Map<String, JsonObject> catalogue = new LinkedHashMap<>();

    RewardRoutes(ReplacementServer server) {
        this.server = server;
        for (JsonElement reward : ReplacementServer.seed("rewards.json").getAsJsonArray()) {
            catalogue.put(reward.getAsJsonObject().get("reward_id").getAsString(), reward.getAsJsonObject());
        }
    }

    void register() {
        server.route("GET", "get-credits/", call -> {
            int credits = ExerciseRoutes.credits(server.user(call));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("credits", credits);
            data.put("dollars", credits * DOLLARS_PER_CREDIT);
            return ReplacementServer.answer(data, "");
        });
        server.route("GET", "get-rewards/", call -> {
            Account account = server.user(call);
            List<Object> rewards = new ArrayList<>();
            for (String id : catalogue.keySet()) {
                rewards.add(reward(account, id));
            }
            return ReplacementServer.answer(Collections.singletonMap("rewards", rewards), "");
        });
        server.route("POST", "purchase-reward/", this::purchase);
        server.route("POST", "redeem-reward/", call -> {
            Account account = server.user(call);
            String id = call.param("reward_id");
            if (!Boolean.FALSE.equals(account.rewards.get(id))) {
                throw new Refusal(409, "This reward has no purchase left to redeem.");
            }
            account.rewards.put(id, true);
            return ReplacementServer.answer(Collections.singletonMap("reward", reward(account, id)), "Enjoy your reward!");
        });
    }

    /** The reward as this user sees it: redeemable once bought and until redeemed. */
    private Map<String, Object> reward(Account account, String id) {
        JsonObject seed = catalogue.get(id);
        Map<String, Object> reward = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : seed.entrySet()) {
            Object value = server.gson.fromJson(field.getValue(), Object.class);
            if (field.getKey().endsWith("_url") && value != null) {
                value = server.url((String) value);
            }
            if (!field.getKey().endsWith("credits")) {
                reward.put(field.getKey(), value);
            }
        }
        reward.put("discount_description", seed.get("credits").getAsInt() + " credits");
        reward.put("can_redeem", Boolean.FALSE.equals(account.rewards.get(id)));
        return reward;
    }

    /** Spends the reward's credits (its pro price for a pro member), if the user has them. */
    private Object purchase(Call call) {
        Account account = server.user(call);
        String id = call.param("reward_id");
        JsonObject seed = catalogue.get(id);
        if (seed == null) {
            throw new Refusal(404, "There is no such reward.");
        }
        if (Boolean.FALSE.equals(account.rewards.get(id))) {
            throw new Refusal(409, "You already have this reward to redeem.");
        }
        int price = seed.get(Boolean.parseBoolean(call.param("pro_user")) ? "pro_credits" : "credits").getAsInt();
        if (ExerciseRoutes.credits(account) < price) {
            throw new Refusal(402, "You need " + price + " credits for this reward.");
        }
        account.creditsSpent += price;
        account.rewards.put(id, false);
        return ReplacementServer.answer(Collections.singletonMap("reward", reward(account, id)), "");
    }
}
