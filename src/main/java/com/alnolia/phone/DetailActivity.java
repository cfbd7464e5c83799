package com.alnolia.phone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.my.MyDetailFragment;
import com.xiangchao.kankan.R;

/**
 * A movie's detail screen; this build has no detail service, so it shows what it was handed, and
 * its "观看方式" button opens the movie's pay page (a movie handed no product sells as the product of
 * its own id).
 */
public class DetailActivity extends KankanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(extras.getString("title") + "\n影片 " + extras.getInt("id") + "  类型 " + extras.getInt("type")
                + "\n来自 " + extras.getString(UMengEventUtil.KEY_SECTION));
        Button watchWay = new Button(this);
        watchWay.setText(R.string.watch_way);
        watchWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Movie movie = new Movie();
                movie.id = extras.getInt("id");
                movie.title = extras.getString("title");
                movie.productId = extras.getInt("productId") != 0 ? extras.getInt("productId") : movie.id;
                Bundle args = new Bundle();
                args.putInt("type", MyDetailFragment.TYPE_MOVIE);
                args.putSerializable("movie", movie);
                KankanToolbarFragmentActivity.startFragment(DetailActivity.this, MyDetailFragment.class, args);
            }
        });
        setContentView(text);
        addContentView(watchWay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
