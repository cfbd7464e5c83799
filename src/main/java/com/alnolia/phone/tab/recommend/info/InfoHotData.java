package com.alnolia.phone.tab.recommend.info;

/**
 * The hot data of the home page or of a channel: the poster's top blocks, a live entry, and the
 * blocks of movies with their titles and order in block_config.
 */
public class InfoHotData {
    public InfoTopBlock[] top_block;
    public InfoTopBlock live;
    public InfoBlocks[] blocks;
    public InfoBlockConfig[] block_config;
}
