package app.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PlaceholderAdapter extends RecyclerView.Adapter {
	/**
	 * Holds the views it shows.
	 */
	private ArrayList<View> views = new ArrayList<>();
}
