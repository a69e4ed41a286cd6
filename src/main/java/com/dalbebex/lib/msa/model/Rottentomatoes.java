/*
 * Holds a review score and link. The JSON constructor ignores parse errors: a missing rt_score
 * leaves score 0 and link null, while a missing rt_link keeps the parsed score.
 */
package com.dalbebex.lib.msa.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Rottentomatoes {
    private int score;
    private String link;

    public Rottentomatoes(int score, String link){
        this.score = score;
        this.link = link;
    }

    public Rottentomatoes(JSONObject json) {
        try {
            this.score = json.getInt("rt_score");
            this.link = json.getString("rt_link");
        } catch (JSONException e) {
        }

    }

    public int getScore(){
        return score;
    }
    public String getLink(){
        return link;
    }
}
