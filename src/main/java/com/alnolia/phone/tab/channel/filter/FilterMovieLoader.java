/*
 * Loads one page of movies for a category and filter set on a background AsyncTask, appends them
 * to a shared list, and reports the outcome through a Handler. reload clears the list and starts a
 * query, and startQuery cancels any running task first. The task calls DataProxy, and vip results
 * also pass through VipMovieConverter. onPostExecute hands the result to handleResult unless the
 * task was cancelled. handleResult stores the MovieList, fills in paging fields for unpaged
 * results, updates totalCount and sends MSG_LOADED, or MSG_FAILED with a RESULT_* code. The
 * category field set by setCategory decides the vip and "add_custom" paths, while the category
 * argument to reload is what goes to DataProxy.
 */
package com.alnolia.phone.tab.channel.filter;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.player.VipMovieConverter;
import com.alnolia.phone.tab.channel.MovieListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterMovieLoader {

	public static final int MSG_LOADED = 0;
	public static final int MSG_FAILED = 1;
	
	public static final int RESULT_OK = 100;
	public static final int RESULT_EMPTY = 101;
	public static final int RESULT_ERROR = 102;


	public static final int DEFAULT_PAGE_SIZE = 30;

	private Handler handler;
	private int totalCount;
	private int pageSize = 12;
	private int pageIndex;
	private boolean isLoading;
	private List<Movie> movies;
	private LoadMoviesTask loadTask;
	
	private MovieList movieList;
	private String category;
	private BaseAdapter adapter;

	public FilterMovieLoader(Handler handler) {
		this.handler = handler;
		movies = new ArrayList<Movie>();
		totalCount = 0;
	}
	
	public FilterMovieLoader(BaseAdapter adapter,Handler handler) {
		this.adapter = adapter;
		this.handler = handler;
		movies = new ArrayList<Movie>();
		totalCount = 0;
	}
	
	public int getTotalPages() {
		return movieList == null ? 0 : movieList.totalPages;
	}
	
	
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Both branches give movies.size() - 1: 12 loaded of 30 gives 11, and 30 of 30 gives 29. With
	 * nothing loaded it returns -1.
	 */
	public int getLastIndex() {
		int index = movies.size();
		if (index == totalCount) {
			index = totalCount - 1;
		} else {
			index = index - 1;
		}
		return index;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<Movie> getMovies() {
		return movies;
	}

	/**
	 * Earlier results are dropped before the query starts, so the list stays empty if the new
	 * query fails.
	 */
	public void reload(String category,Filter[] condition) {
		movies.clear();
		startQuery(category,condition);
	}
	
	@TargetApi(11)
	private void startQuery(String category,Filter[] condition) {
		// Cancelling the earlier task means only the latest request can deliver, because
		// deliverResult checks isCancelled.
		cancelQuery();
		loadTask = new LoadMoviesTask( );
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queuing on the serial executor. executeOnExecutor needs API 11, hence @TargetApi(11).
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,category, condition);
	}
	
	public void cancelQuery() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	public void release(){
		cancelQuery();
		if( handler != null ){
			// Passing null removes every pending message and posted Runnable on this handler,
			// including updates posted by notifyAdapter.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Posts the update so it runs on the handler's thread. It does nothing when no movies are
	 * loaded, and it requires the adapter to be a MovieListAdapter.
	 */
	public void notifyAdapter( final String type ){
		if( movies.size() == 0 ){
			return;
		}
		if( handler != null )
		  handler.post(new Runnable(){
			@Override
			public void run() {
				if( adapter != null)
				  ((MovieListAdapter)adapter).update(movies,type);
				
			}
			
		});
	}
	
	private class LoadMoviesTask extends AsyncTask<Object, Object, MovieList> {

		@Override
		protected MovieList doInBackground(Object... params) {
			return queryMovies(params);
		}

		@Override
		protected void onPostExecute(MovieList result) {
			deliverResult(result);
		}

		protected MovieList queryMovies(Object ... params) {
			// pageIndex counts from 1. Unless the category field is "add_custom", a null category
			// argument or a pageIndex of 0 or less throws inside doInBackground.
			if((category == null || !category.equals("add_custom"))&&
			(params[0] == null || pageIndex <= 0)) {
				throw new IllegalArgumentException("category is "+"xxxnull"+" or mPageIndex is out of bounds.");
			}
			MovieList result;
			if( "vip".equals(category)){
				result = DataProxy.getInstance().getVipMoviesByFilter((String)params[0], (Filter[])params[1],
						pageIndex,pageSize,true);
				// Vip results are reshaped by VipMovieConverter using the same page index and size
				// as the request.
				result = VipMovieConverter.convert(result, pageIndex,pageSize);
			}else{
				result = DataProxy.getInstance().getMoviesByFilter((String)params[0],(Filter[])params[1] ,
						pageIndex,pageSize);
			}
			return result;
		}

		protected void deliverResult(MovieList result) {
			// A result from a cancelled task is dropped, so it cannot append stale movies after a
			// reload.
			if (isCancelled()) {
				return;
			}
			handleResult(result);
		}
	}

	/**
	 * The code starts as RESULT_ERROR, so a non-null list whose items array is null is still
	 * reported as an error.
	 */
	private void handleResult( MovieList result ){
		int code = RESULT_ERROR;
		movieList = result;
		if (movieList != null) {
			// Unpaged result: treat the whole list as a single page
			if( movieList.totalItems == 0 ){
				if( movieList.items != null ){
					// For example, totalItems 0 with 8 items becomes 8 items on 1 page of 8.
					movieList.totalItems = movieList.items.length;
				}
				movieList.itemsPerPage = movieList.totalItems;
				movieList.pageIndex = 1;
				movieList.totalPages = 1;
			}
			totalCount = movieList.totalItems;
			if (movieList.items != null) {
				// Items are appended, so successive pages build up in movies until reload clears
				// it.
				movies.addAll(Arrays.asList(movieList.items));
				if (movieList.items.length == 0) {
					code = RESULT_EMPTY;
				} else {
					code = RESULT_OK;
				}
			}
		} else {
			code = RESULT_ERROR;
		}

		if (handler != null) {
			if (code == RESULT_OK) {
				handler.sendEmptyMessage(MSG_LOADED);
			} else {
				// arg1 carries RESULT_EMPTY or RESULT_ERROR, and arg2 is always -1.
				Message msg = handler.obtainMessage( MSG_FAILED, code,-1);
				handler.sendMessage(msg);
			}
		}
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	
}
