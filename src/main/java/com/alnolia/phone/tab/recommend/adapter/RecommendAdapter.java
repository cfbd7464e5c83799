/*
 * Flattens several sources into one list of typed rows. setHotData, setPlayRecordView,
 * setPolymerizationList, setAdvertisement and setMovieList each store their part, rebuild the
 * whole row list and notify the view; the other setters only store. Row kinds double as the four
 * view types, so recycled views match their kind. Title and movie rows reuse convertView, while
 * the ad row is built anew and the record row is the shared view itself. Movie rows are cut from
 * their section in threes and carry the section title, which a tap passes to openDetail.
 */
package com.alnolia.phone.tab.recommend.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.request.vos.Polymerization;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.tab.recommend.GridSizeCalculator;
import com.alnolia.phone.tab.recommend.info.InfoBlockConfig;
import com.alnolia.phone.tab.recommend.info.InfoBlocks;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.tab.recommend.view.RecommendPosterView_line_live;
import com.alnolia.phone.widget.RecommendPlayRecordView;
import com.alnolia.phone.widget.filter.FilterListItemView3Column;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of the home and channel pages: the play-record row, the hot data's blocks in
 * block_config order (a block without a config is left out) with the ad after the first, the
 * template sections, then the pages of the channel's movie list. Movies go three to a row, and a
 * tap opens one.
 */
public class RecommendAdapter extends BaseAdapter {

    /**
     * These values double as view types, so they must stay within 0 to getViewTypeCount() - 1,
     * here 0 to 3.
     */
    private static final int ROW_RECORD = 0;
    private static final int ROW_TITLE = 1;
    private static final int ROW_MOVIES = 2;
    private static final int ROW_AD = 3;

    private static final DisplayImageOptions OPTIONS = ImageLoaderHolder.newOptionsBuilder()
            .showImageOnLoading(R.drawable.common_movie_place_holder)
            .showImageOnFail(R.drawable.common_movie_place_holder).build();

    /**
     * One list row: its kind, what it shows (the record view, a title string, an ad, or a sub-list
     * of up to three movies), and the title of the section it belongs to.
     */
    private static class Row {
        final int kind;
        final Object content;
        final String section;

        Row(int kind, Object content, String section) {
            this.kind = kind;
            this.content = content;
            this.section = section;
        }
    }

    private final Context context;
    /**
     * Cell width and height in pixels for three columns across the screen, computed once when the
     * adapter is made.
     */
    private final int[] gridSize;
    private MainActivity.MainPageState pageState;
    private boolean recommendMode;
    private InfoHotData hotData;
    private RecommendPosterView_line_live posterView;
    private RecommendPlayRecordView playRecordView;
    private List<Polymerization> polymerizations;
    private Advertisement advertisement;
    private String listTitle;
    /**
     * Accumulates every page passed to setMovieList; nothing in this class clears it.
     */
    private final List<Movie> listMovies = new ArrayList<Movie>();
    private final List<Row> rows = new ArrayList<Row>();

    public RecommendAdapter(Context context, MainActivity.MainPageState pageState) {
        this.context = context;
        this.pageState = pageState;
        gridSize = new GridSizeCalculator(context).calculateGridSize(R.dimen.tab_hot_listview_child_grid_3_width,
                R.dimen.tab_hot_listview_child_grid_3_height, 3);
    }

    /**
     * The home page's mode: its movies open as from the home page.
     */
    public void setRecommendMode(boolean recommendMode) {
        // Read when a movie is tapped, so changing it also affects rows already shown.
        this.recommendMode = recommendMode;
    }

    public void setHotData(InfoHotData hotData) {
        this.hotData = hotData;
        buildRows();
    }

    /**
     * The poster the list shows as its header.
     */
    public void setPosterView(RecommendPosterView_line_live posterView) {
        this.posterView = posterView;
    }

    public void setPlayRecordView(RecommendPlayRecordView playRecordView) {
        this.playRecordView = playRecordView;
        buildRows();
    }

    public void setPageState(MainActivity.MainPageState pageState) {
        this.pageState = pageState;
    }

    public void setPolymerizationList(ArrayList<Polymerization> polymerizations) {
        this.polymerizations = polymerizations;
        buildRows();
    }

    public void setAdvertisement(Advertisement advertisement) {
        this.advertisement = advertisement;
        buildRows();
    }

    /**
     * Adds a page of the movie list, shown under the title.
     */
    public void setMovieList(MovieList movieList, String title) {
        listTitle = title;
        // A page with null items still sets the title and rebuilds, so the section header appears
        // even with no movies.
        if (movieList.items != null) {
            listMovies.addAll(Arrays.asList(movieList.items));
        }
        buildRows();
    }

    /**
     * The rows of movies.
     */
    public int getDataCount() {
        // Counts movie rows, not movies: a section of 7 movies adds 3 rows.
        int count = 0;
        for (Row row : rows) {
            count += row.kind == ROW_MOVIES ? 1 : 0;
        }
        return count;
    }

    private void buildRows() {
        rows.clear();
        if (playRecordView != null) {
            rows.add(new Row(ROW_RECORD, playRecordView, null));
        }
        // With no ad, adPlaced starts true and no ad row is added; otherwise the ad goes right
        // after the first matched block.
        boolean adPlaced = advertisement == null;
        if (hotData != null) {
            // Looping over configs outside and blocks inside lets block_config set the order; a
            // config whose id matches several blocks adds each of them.
            for (InfoBlockConfig config : hotData.block_config) {
                for (InfoBlocks block : hotData.blocks) {
                    if (block.block_id.equals(config.block_id)) {
                        addSection(config.block_title, Arrays.asList(block.movies));
                        if (!adPlaced) {
                            rows.add(new Row(ROW_AD, advertisement, null));
                            adPlaced = true;
                        }
                    }
                }
            }
        }
        if (polymerizations != null) {
            for (Polymerization polymerization : polymerizations) {
                addSection(polymerization.title, Arrays.asList(polymerization.movies));
            }
        }
        // The list section appears only once setMovieList has given a title.
        if (listTitle != null) {
            addSection(listTitle, listMovies);
        }
        notifyDataSetChanged();
    }

    private void addSection(String title, List<Movie> movies) {
        rows.add(new Row(ROW_TITLE, title, title));
        // Cuts the movies into rows of three: 7 movies give sub-lists 0-3, 3-6 and 6-7, the last
        // holding one. subList views stay backed by the list, and stay valid because each change
        // to listMovies is followed by buildRows.
        for (int i = 0; i < movies.size(); i += 3) {
            rows.add(new Row(ROW_MOVIES, movies.subList(i, Math.min(i + 3, movies.size())), title));
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position).content;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Row row = rows.get(position);
        switch (row.kind) {
            case ROW_RECORD:
                // Returns the same view every time and ignores convertView.
                return playRecordView;
            case ROW_TITLE:
                TextView title = (TextView) (convertView != null ? convertView
                        : View.inflate(context, R.layout.recommend_section_title, null));
                title.setText((String) row.content);
                return title;
            case ROW_AD:
                View ad = newAdView(context, (Advertisement) row.content);
                // Gives the ad the full width and the recommend_poster_height dimension as its
                // height.
                ad.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.recommend_poster_height)));
                return ad;
            default:
                FilterListItemView3Column cells = convertView != null ? (FilterListItemView3Column) convertView
                        : new FilterListItemView3Column(context);
                // A recycled cell view is resized and refilled, and its click listeners are
                // replaced for the new movies.
                cells.setItemSize(gridSize[0], gridSize[1]);
                final List<Movie> movies = (List<Movie>) row.content;
                cells.setData(movies);
                for (int i = 0; i < movies.size(); i++) {
                    final Movie movie = movies.get(i);
                    // Relies on the cell view having a child for each movie in the row, at most
                    // three.
                    cells.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDetail(context, movie.id, movie.type, movie.title,
                                    recommendMode ? "首页 " + row.section : row.section);
                        }
                    });
                }
                return cells;
        }
    }

    /**
     * Opens the movie's detail screen with its id, the movie type of its channel and its title, as
     * the ranking list does; section tells where it was found.
     */
    public static void openDetail(Context context, int id, String channel, String title, String section) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("id", id);
        // The type extra is the channel mapped through ChannelType.getMovieType.
        intent.putExtra("type", ChannelType.getMovieType(channel));
        intent.putExtra("title", title);
        // productId is always 0 from here.
        intent.putExtra("productId", 0);
        intent.putExtra(UMengEventUtil.KEY_PLAY_FROM, UMengEventUtil.PlayFrom.CHANNEL);
        intent.putExtra(UMengEventUtil.KEY_SECTION, section);
        context.startActivity(intent);
    }

    /**
     * A page of the poster: the image with its title over it.
     */
    public static View newPosterView(Context context, String title, String image) {
        // A new view is inflated on each call; nothing is cached.
        View view = View.inflate(context, R.layout.recommend_poster_page, null);
        ((TextView) view.findViewById(R.id.poster_title)).setText(title);
        ImageLoaderHolder.getImageLoader().displayImage(image, (ImageView) view.findViewById(R.id.poster_image), OPTIONS);
        return view;
    }

    public static View newAdView(Context context, Advertisement ad) {
        // The shown title is the recommend_ad string resource formatted with the ad's title.
        return newPosterView(context, context.getString(R.string.recommend_ad, ad.title), ad.image);
    }
}
