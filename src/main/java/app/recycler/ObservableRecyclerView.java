package app.recycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {
	public ObserverAdapter adapter = new ObserverAdapter();
	public PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter();

	public ObservableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {
		// Passing size appends the placeholder last.
		adapter.addObserver(adapter.observers.size(), placeholderAdapter);
		// The empty observer reacts to no change.
		adapter.registerAdapterDataObserver(new AdapterDataObserver() {
		});
	}
}
