package com.alnolia.phone.data.ranking;

import com.alnolia.phone.tab.channel.ranking.RankingManager;

import java.util.List;
import java.util.Map;

/**
 * The ranking categories and, by category type, each one's ranked movies.
 */
public class RankingInfo {

    /** One ranked movie. */
    public static class RankList {
        public int movieid;
        public String title;
        public String poster;
        public String score;
    }

    public List<RankingManager.RankingCategory> categories;
    public Map<String, List<RankList>> lists;
}
