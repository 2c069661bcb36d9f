// Part of the replacement server (see ReplacementServer): test results, scores, the report card,
// the leaderboards, achievements and Vimeo's upload service.
package com.pi.reperformance.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pi.reperformance.stubs.ReplacementServer.Account;
import com.pi.reperformance.stubs.ReplacementServer.Call;
import com.pi.reperformance.stubs.ReplacementServer.Refusal;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class ExerciseRoutes {
    /** One submitted result. Runs are scored in milliseconds (lower is better), lifts in reps. */
    public static final class Submission {
        public final String exercise;
        public final String format;
        public final long score;
        public final String vimeoId;
        final OffsetDateTime date;
        final Integer weight;
        final boolean personalRecord;

        Submission(String exercise, String format, long score, String vimeoId, OffsetDateTime date, Integer weight, boolean personalRecord) {
            this.exercise = exercise;
            this.format = format;
            this.score = score;
            this.vimeoId = vimeoId;
            this.date = date;
            this.weight = weight;
            this.personalRecord = personalRecord;
        }

        Integer volume() {
            return weight == null ? null : (int) (weight * score);
        }
    }

    static final List<String> RUNS = Arrays.asList("mile_run", "forty_yard_dash");
    static final List<String> LIFTS = Arrays.asList("bench_press", "deadlift", "squat", "military_press");
    static final Map<String, List<String>> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put("mile_run", Arrays.asList("outdoor", "treadmill", "track_running"));
        FORMATS.put("forty_yard_dash", Arrays.asList("self_timed", "cued_time"));
        for (String lift : LIFTS) {
            FORMATS.put(lift, Arrays.asList("stamina", "endurance", "strength", "power"));
        }
    }

    static final int CREDITS_SUBMISSION = 10, CREDITS_VIDEO = 10, CREDITS_PERSONAL_BEST = 25;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final ReplacementServer server;
    private final AtomicLong videoIds = new AtomicLong(76000000);

    ExerciseRoutes(ReplacementServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "exercise-weights/", this::exerciseWeights);
        server.route("POST", "submit-exercise/", this::submitExercise);
        server.route("GET", "scores/", call -> ReplacementServer.answer(scoreData(server.user(call), false), ""));
        server.route("GET", "scores/{}/", call -> {
            server.user(call);
            return ReplacementServer.answer(scoreData(account(call.pathParams.get(0)), true), "");
        });
        server.route("GET", "report-card/", call -> ReplacementServer.answer(reportCard(server.user(call)), ""));
        server.route("GET", "report-card/{}/", call -> {
            server.user(call);
            return ReplacementServer.answer(reportCard(account(call.pathParams.get(0))), "");
        });
        server.route("POST", "leader-board/", this::leaderboard);
        server.route("GET", "get-achievements/", call -> ReplacementServer.answer(achievements(server.user(call)), ""));
        server.route("GET", "get-achievements/{}/", call -> {
            server.user(call);
            return ReplacementServer.answer(achievements(account(call.pathParams.get(0))), "");
        });
        // Vimeo's own POST /me/videos needs an OAuth token with upload scope, takes a JSON body
        // describing the upload approach and size, and answers with the full video object,
        // including upload details such as its upload link. This stub checks no token, accepts any
        // non-empty raw body and answers with only a uri, whose id counts up by one per call.
        server.route("POST", "/me/videos", call -> {
            if (call.rawBody.length == 0) {
                throw new Refusal(400, "The video is empty.");
            }
            return Collections.singletonMap("uri", "/videos/" + videoIds.incrementAndGet());
        });
    }

    private Account account(String id) {
        Account account = server.accounts.get(id);
        if (account == null) {
            throw new Refusal(404, "There is no such athlete.");
        }
        return account;
    }

    // ---- what the profile says

    static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String optionName(Account account, String key) {
        String stored = account.answer(key);
        if (stored == null) {
            return null;
        }
        try {
            return JsonParser.parseString(stored).getAsJsonObject().get("name").getAsString();
        } catch (RuntimeException e) {
            return stored;
        }
    }

    static String lifestyle(Account account) {
        return account.profile == null || !account.profile.has("lifestyle_category") ? null : account.profile.get("lifestyle_category").getAsString();
    }

    static String gender(Account account) {
        return account.answer("PREFERENCE_PROFILE_BASIC_INFO_GENDER");
    }

    static Integer age(Account account) {
        return number(account.answer("PREFERENCE_PROFILE_BASIC_INFO_AGE"));
    }

    /** The body weight in lbs: a weight stored in kg is converted as the app converts it. */
    static Integer bodyWeight(Account account) {
        Integer weight = number(account.answer("PREFERENCE_PROFILE_BASIC_INFO_WEIGHT"));
        boolean kg = "kg".equalsIgnoreCase(account.answer("PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS"));
        return weight == null || !kg ? weight : Integer.valueOf((int) Math.round(weight * 2.2046226218));
    }

    // ---- recommended weights

    /**
     * The weight for a lift: body weight, times the format's share (less for women), the lift's
     * factor and the lifestyle's, to the nearest 5.
     */
    static int recommendedWeight(String exercise, String format, String lifestyle, String gender, int bodyWeight) {
        double share = Arrays.asList(0.5, 0.65, 0.8, 1.0).get(FORMATS.get(exercise).indexOf(format)) * ("female".equals(gender) ? 0.7 : 1.0);
        double lift = Arrays.asList(1.0, 1.5, 1.3, 0.6).get(LIFTS.indexOf(exercise));
        double level = Arrays.asList(0.8, 0.9, 1.0, 1.1).get(Math.max(0, Arrays.asList("action", "fit", "athlete", "elite").indexOf(lifestyle)));
        return (int) (Math.round(bodyWeight * share * lift * level / 5.0) * 5);
    }

    private Object exerciseWeights(Call call) {
        server.user(call);
        String exercise = call.param("exercise");
        Integer weight = number(call.param("weight"));
        if (!LIFTS.contains(exercise) || weight == null || weight <= 0) {
            throw new Refusal(400, "A lift and a body weight are needed.");
        }
        Map<String, Integer> weights = new LinkedHashMap<>();
        for (String format : FORMATS.get(exercise)) {
            weights.put(format, recommendedWeight(exercise, format, call.param("lifestyle_category"), call.param("gender"), weight));
        }
        return ReplacementServer.answer(weights, "");
    }

    // ---- submissions

    static boolean better(String exercise, long score, long than) {
        return RUNS.contains(exercise) ? score < than : score > than;
    }

    static Submission best(List<Submission> submissions, String exercise, String format) {
        Submission best = null;
        for (Submission submission : submissions) {
            if (submission.exercise.equals(exercise) && (format == null || submission.format.equals(format))
                    && (best == null || better(exercise, submission.score, best.score))) {
                best = submission;
            }
        }
        return best;
    }

    private Object submitExercise(Call call) {
        Account account = server.user(call);
        String exercise = call.param("exercise");
        String format = call.param("test_format");
        Long score = call.param("score") == null ? null : Long.valueOf(call.param("score"));
        if (!FORMATS.containsKey(exercise) || !FORMATS.get(exercise).contains(format) || score == null || score <= 0) {
            throw new Refusal(400, "This result can't be recorded.");
        }
        Integer weight = null;
        if (LIFTS.contains(exercise)) {
            Integer body = bodyWeight(account);
            weight = body == null ? null : recommendedWeight(exercise, format, lifestyle(account), gender(account), body);
        }
        Submission previous = best(account.submissions, exercise, format);
        boolean record = previous == null || better(exercise, score, previous.score);
        Submission submission = new Submission(exercise, format, score, call.param("vimeo_id"), OffsetDateTime.now(ZoneOffset.UTC), weight, record);
        account.submissions.add(submission);
        int credits = CREDITS_SUBMISSION + (submission.vimeoId != null ? CREDITS_VIDEO : 0) + (record ? CREDITS_PERSONAL_BEST : 0);
        List<Account> ranked = ranking(everyone(), exercise, format);
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("rank", ranked.indexOf(account) + 1);
        board.put("credits", credits);
        board.put("rank_out_of", ranked.size());
        board.put("personal_record", record);
        return ReplacementServer.answer(board, "");
    }

    // ---- scores

    private Map<String, Object> score(Submission submission) {
        if (submission == null) {
            return null;
        }
        Map<String, Object> score = new LinkedHashMap<>();
        score.put("date", DATE.format(submission.date));
        score.put("score", submission.score);
        score.put("video", submission.vimeoId == null ? "none" : "pending");
        score.put("volume", submission.volume());
        score.put("weight", submission.weight);
        return score;
    }

    /** Per exercise and format, the best or the latest score. */
    private Map<String, Object> scoreData(Account account, boolean best) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> exercise : FORMATS.entrySet()) {
            Map<String, Object> formats = new LinkedHashMap<>();
            for (String format : exercise.getValue()) {
                Submission latest = null;
                for (Submission submission : account.submissions) {
                    if (submission.exercise.equals(exercise.getKey()) && submission.format.equals(format)) {
                        latest = submission;
                    }
                }
                formats.put(format, score(best ? best(account.submissions, exercise.getKey(), format) : latest));
            }
            data.put(exercise.getKey(), formats);
        }
        return data;
    }

    // ---- rankings

    List<Account> everyone() {
        return new ArrayList<>(server.accounts.values());
    }

    static int totalReps(Account account) {
        int total = 0;
        for (Submission submission : account.submissions) {
            total += LIFTS.contains(submission.exercise) ? submission.score : 0;
        }
        return total;
    }

    /**
     * The accounts ranked: by their best in the exercise and format (those without one left out),
     * or with no exercise by their total reps.
     */
    static List<Account> ranking(List<Account> accounts, String exercise, String format) {
        if (exercise == null) {
            List<Account> ranked = new ArrayList<>(accounts);
            ranked.sort(Comparator.comparingInt((Account a) -> -totalReps(a)).thenComparing(a -> Integer.valueOf(a.id)));
            return ranked;
        }
        Map<Account, Submission> bests = new LinkedHashMap<>();
        for (Account account : accounts) {
            Submission best = best(account.submissions, exercise, format);
            if (best != null) {
                bests.put(account, best);
            }
        }
        return bestFirst(bests, exercise);
    }

    /** The accounts of bests (each with its best result), best result first, ties by account id. */
    static List<Account> bestFirst(Map<Account, Submission> bests, String exercise) {
        List<Account> ranked = new ArrayList<>(bests.keySet());
        ranked.sort(Comparator.comparingLong((Account a) -> RUNS.contains(exercise) ? bests.get(a).score : -bests.get(a).score)
                .thenComparing(a -> Integer.valueOf(a.id)));
        return ranked;
    }

    /** A letter for the athlete's best in each exercise, from where it stands among everyone's. */
    private Map<String, Object> reportCard(Account account) {
        Map<String, Object> card = new LinkedHashMap<>();
        List<Account> overall = ranking(everyone(), null, null);
        card.put("rank", overall.indexOf(account) + 1);
        card.put("rank_out_of", overall.size());
        int volume = 0;
        for (Submission submission : account.submissions) {
            volume += submission.volume() == null ? 0 : submission.volume();
        }
        for (String exercise : FORMATS.keySet()) {
            Submission best = best(account.submissions, exercise, null);
            String grade = "N/A";
            if (best != null) {
                List<Account> ranked = ranking(everyone(), exercise, best.format);
                double beaten = ranked.size() == 1 ? 1 : (ranked.size() - 1 - ranked.indexOf(account)) / (double) (ranked.size() - 1);
                grade = beaten >= 0.8 ? "A" : beaten >= 0.6 ? "B" : beaten >= 0.4 ? "C" : beaten >= 0.2 ? "D" : "F";
            }
            card.put(exercise, grade);
        }
        card.put("total_reps", totalReps(account));
        card.put("total_volume", volume);
        return card;
    }

    private List<Account> group(Account me, String group, boolean sameAge) {
        List<Account> members = new ArrayList<>();
        for (Account account : everyone()) {
            boolean in;
            switch (String.valueOf(group)) {
                case "friends":
                    in = account == me || (me.facebookId != null && account.facebookId != null
                            && server.facebookFriends.getOrDefault(me.facebookId, new ArrayList<>()).contains(account.facebookId));
                    break;
                case "nearby":
                    String region = optionName(me, "PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE");
                    in = region != null && region.equals(optionName(account, "PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE"));
                    break;
                case "gym":
                    in = me.gym != null && account.gym != null && me.gym.get("place_id").equals(account.gym.get("place_id"));
                    break;
                case "everyone":
                    in = true;
                    break;
                default:
                    throw new Refusal(400, "Unknown group " + group);
            }
            Integer myAge = age(me), theirAge = age(account);
            if (in && (!sameAge || (myAge != null && theirAge != null && Math.abs(myAge - theirAge) <= 5))) {
                members.add(account);
            }
        }
        return members;
    }

    private Map<String, Object> ranking(Account account, int rank, String exercise, String format) {
        return ranking(server, account, rank, exercise == null ? null : best(account.submissions, exercise, format));
    }

    /** A row of a ranking: the athlete, their place, and the result that placed them, if any. */
    static Map<String, Object> ranking(ReplacementServer server, Account account, int rank, Submission best) {
        Map<String, Object> ranking = new LinkedHashMap<>();
        ranking.put("name", account.name());
        ranking.put("rank", rank);
        ranking.put("score", best == null ? null : best.score);
        ranking.put("verified", best != null && best.vimeoId != null);
        ranking.put("gender", gender(account));
        ranking.put("age", age(account));
        ranking.put("weight", bodyWeight(account));
        ranking.put("public", account.isPublic);
        ranking.put("image", server.profileImageUrl(account));
        ranking.put("user_id", account.id);
        ranking.put("lifestyle_category", lifestyle(account));
        return ranking;
    }

    /** The top ten, the user's neighbours below them (two each side) and the group's size. */
    private Object leaderboard(Call call) {
        Account me = server.user(call);
        String group = call.param("group");
        if ("gym".equals(group) && me.gym == null) {
            throw new Refusal(400, "Choose your gym first.");
        }
        String exercise = call.param("exercise"), format = call.param("test_format");
        List<Account> ranked = ranking(group(me, group, Boolean.parseBoolean(call.param("filter_age"))), exercise, format);
        if (ranked.isEmpty() && (exercise != null || format != null)) {
            throw new Refusal(404, "Nobody has a score for this test yet.");
        }
        List<Object> top = new ArrayList<>(), local = new ArrayList<>();
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            top.add(ranking(ranked.get(i), i + 1, exercise, format));
        }
        int mine = ranked.indexOf(me);
        for (int i = Math.max(top.size(), mine - 2); mine >= 0 && i <= Math.min(ranked.size() - 1, mine + 2); i++) {
            local.add(ranking(ranked.get(i), i + 1, exercise, format));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("top_ranking", top);
        data.put("local_ranking", local);
        data.put("total", ranked.size());
        data.put("gym", "gym".equals(group) ? me.gym : null);
        return ReplacementServer.answer(data, "");
    }

    // ---- achievements and credits

    private static Map<String, Integer> entry(int value, int amount) {
        Map<String, Integer> entry = new LinkedHashMap<>();
        entry.put("value", value);
        entry.put("amount", amount);
        return entry;
    }

    static Map<String, Object> achievements(Account account) {
        Map<String, Object> achievements = new LinkedHashMap<>();
        for (String exercise : FORMATS.keySet()) {
            int submissions = 0, videos = 0, records = 0;
            for (Submission submission : account.submissions) {
                if (submission.exercise.equals(exercise)) {
                    submissions++;
                    videos += submission.vimeoId != null ? 1 : 0;
                    records += submission.personalRecord ? 1 : 0;
                }
            }
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("submission", entry(CREDITS_SUBMISSION, submissions));
            group.put("video", entry(CREDITS_VIDEO, videos));
            group.put("personal_best", entry(CREDITS_PERSONAL_BEST, records));
            achievements.put(exercise, group);
        }
        achievements.put("loyalty", Collections.singletonMap("daily_visit", entry(1, account.visitDays.size())));
        Map<String, Object> challenge = new LinkedHashMap<>();
        challenge.put("join_challenge_streak", entry(15, account.challengesJoinedEver / 3));
        challenge.put("join_challenge", entry(5, account.challengesJoinedEver));
        achievements.put("challenge", challenge);
        return achievements;
    }

    /** Credits earned (every achievement's value times its amount) less those spent. */
    @SuppressWarnings("unchecked")
    static int credits(Account account) {
        int earned = 0;
        for (Object group : achievements(account).values()) {
            for (Object entry : ((Map<String, Object>) group).values()) {
                Map<String, Integer> data = (Map<String, Integer>) entry;
                earned += data.get("value") * data.get("amount");
            }
        }
        return earned - account.creditsSpent;
    }
}
