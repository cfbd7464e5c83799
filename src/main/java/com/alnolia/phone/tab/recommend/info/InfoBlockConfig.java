/*
 * Holds one block's id and title as plain public fields.
 */
package com.alnolia.phone.tab.recommend.info;

public class InfoBlockConfig {
    public String block_id;
    public String block_title;
}
