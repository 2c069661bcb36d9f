// Part of the replacement server (see ReplacementServer): challenges, joining them, and their
// rankings of athletes and of gyms.
package com.pi.reperformance.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pi.reperformance.stubs.ReplacementServer.Account;
import com.pi.reperformance.stubs.ReplacementServer.Call;
import com.pi.reperformance.stubs.ReplacementServer.Refusal;
import com.pi.reperformance.stubs.ExerciseRoutes.Submission;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChallengeRoutes {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final ReplacementServer server;
    /** The seed's challenges, their dates set from today's. */
    private final Map<Long, JsonObject> challenges = new LinkedHashMap<>();
    private final Map<Long, OffsetDateTime[]> dates = new LinkedHashMap<>();

    ChallengeRoutes(ReplacementServer server) {
        this.server = server;
        OffsetDateTime today = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
        for (JsonElement element : ReplacementServer.seed("challenges.json").getAsJsonArray()) {
            JsonObject challenge = element.getAsJsonObject();
            long id = challenge.get("id").getAsLong();
            challenges.put(id, challenge);
            dates.put(id, new OffsetDateTime[]{today.plusDays(challenge.get("starts_in_days").getAsLong()),
                    today.plusDays(challenge.get("ends_in_days").getAsLong()).plusHours(23).plusMinutes(59)});
        }
    }

    void register() {
        server.route("GET", "challenges/", call -> {
            Account account = server.user(call);
            List<Object> list = new ArrayList<>();
            for (long id : challenges.keySet()) {
                list.add(challenge(account, id));
            }
            return ReplacementServer.answer(list, "");
        });
        server.route("GET", "challenges/{}/join/", call -> {
            Account account = server.user(call);
            long id = known(call);
            if ("gym".equals(challenges.get(id).get("type").getAsString()) && account.gym == null) {
                throw new Refusal(400, "Choose your gym to join a gym challenge.");
            }
            if (ended(id)) {
                throw new Refusal(400, "This challenge has ended.");
            }
            if (account.joinedChallenges.add(id)) {
                account.challengesJoinedEver++;
            }
            return ReplacementServer.answer(null, "You joined " + challenges.get(id).get("name").getAsString() + ".");
        });
        server.route("GET", "challenges/{}/leave/", call -> {
            Account account = server.user(call);
            long id = known(call);
            account.joinedChallenges.remove(id);
            return ReplacementServer.answer(null, "You left " + challenges.get(id).get("name").getAsString() + ".");
        });
        server.route("GET", "challenges/{}/leaderboard/", this::leaderboard);
    }

    private long known(Call call) {
        long id = Long.parseLong(call.pathParams.get(0));
        if (!challenges.containsKey(id)) {
            throw new Refusal(404, "There is no such challenge.");
        }
        return id;
    }

    private boolean ended(long id) {
        return OffsetDateTime.now(ZoneOffset.UTC).isAfter(dates.get(id)[1]);
    }

    private List<Account> joined(long id) {
        List<Account> joined = new ArrayList<>();
        for (Account account : server.accounts.values()) {
            if (account.joinedChallenges.contains(id)) {
                joined.add(account);
            }
        }
        return joined;
    }

    /** The athlete's submissions that count for the challenge: its exercise and format, within its dates. */
    private List<Submission> counted(Account account, long id) {
        JsonObject challenge = challenges.get(id);
        String format = challenge.has("format") && !challenge.get("format").isJsonNull() ? challenge.get("format").getAsString() : null;
        List<Submission> counted = new ArrayList<>();
        for (Submission submission : account.submissions) {
            if (submission.exercise.equals(challenge.get("exercise").getAsString()) && (format == null || submission.format.equals(format))
                    && !submission.date.isBefore(dates.get(id)[0]) && !submission.date.isAfter(dates.get(id)[1])) {
                counted.add(submission);
            }
        }
        return counted;
    }

    /** A gym's number in rankings, from its place id. */
    private static long gymId(Map<String, String> gym) {
        return gym.get("place_id").hashCode() & 0x7FFFFFFFL;
    }

    private Map<String, Object> challenge(Account account, long id) {
        JsonObject seed = challenges.get(id);
        Map<String, Object> challenge = new LinkedHashMap<>();
        for (String field : new String[]{"id", "name", "subtitle", "description", "reps", "exercise", "type", "rule", "format"}) {
            challenge.put(field, seed.has(field) ? server.gson.fromJson(seed.get(field), Object.class) : null);
        }
        challenge.put("id", id);
        challenge.put("reps", seed.get("reps").getAsInt());
        challenge.put("image_url", server.url(seed.get("image_url").getAsString()));
        challenge.put("complete", ended(id));
        challenge.put("has_joined", account.joinedChallenges.contains(id));
        challenge.put("joined_no", joined(id).size());
        challenge.put("start_date", DATE.format(dates.get(id)[0]));
        challenge.put("end_date", DATE.format(dates.get(id)[1]));
        if ("gym".equals(seed.get("type").getAsString())) {
            challenge.put("gyms", gyms(id));
        }
        return challenge;
    }

    /** The joined athletes' gyms, by the reps their members did for the challenge. */
    private List<Object> gyms(long id) {
        Map<Long, Map<String, Object>> gyms = new LinkedHashMap<>();
        for (Account account : joined(id)) {
            if (account.gym == null) {
                continue;
            }
            Map<String, Object> gym = gyms.computeIfAbsent(gymId(account.gym), key -> {
                Map<String, Object> created = new LinkedHashMap<>();
                created.put("name", account.gym.get("name"));
                created.put("id", key);
                created.put("total_reps", 0);
                return created;
            });
            for (Submission submission : counted(account, id)) {
                gym.put("total_reps", (Integer) gym.get("total_reps") + (int) submission.score);
            }
        }
        List<Object> ranked = new ArrayList<>(gyms.values());
        ranked.sort((a, b) -> (Integer) ((Map<?, ?>) b).get("total_reps") - (Integer) ((Map<?, ?>) a).get("total_reps"));
        return ranked;
    }

    /** The joined athletes with a counted result, best first; only a gym's members with gym_id. */
    private Object leaderboard(Call call) {
        long id = known(call);
        String exercise = challenges.get(id).get("exercise").getAsString();
        Map<Account, Submission> bests = new LinkedHashMap<>();
        for (Account account : joined(id)) {
            boolean inGym = call.param("gym_id") == null || (account.gym != null && String.valueOf(gymId(account.gym)).equals(call.param("gym_id")));
            Submission best = ExerciseRoutes.best(counted(account, id), exercise, null);
            if (inGym && best != null) {
                bests.put(account, best);
            }
        }
        List<Account> athletes = ExerciseRoutes.bestFirst(bests, exercise);
        List<Object> rankings = new ArrayList<>();
        for (int i = 0; i < athletes.size(); i++) {
            rankings.add(ExerciseRoutes.ranking(server, athletes.get(i), i + 1, bests.get(athletes.get(i))));
        }
        return ReplacementServer.answer(rankings, "");
    }
}
