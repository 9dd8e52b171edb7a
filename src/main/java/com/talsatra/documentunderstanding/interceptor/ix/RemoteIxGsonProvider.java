package com.talsatra.documentunderstanding.interceptor.ix;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson for the contents of an AI Skill design object in import/export. The contents use snake_case
 * keys (see {@link RemoteIxConstants}), so the learned mappings added to them are written the same way.
 */
public final class RemoteIxGsonProvider {

    private static final Gson GSON_FOR_AI_SKILL = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            // the rest of the design object's contents is passed through as written
            .disableHtmlEscaping()
            .create();

    private RemoteIxGsonProvider() {}

    public static Gson getGsonForAiSkill() {
        return GSON_FOR_AI_SKILL;
    }
}
