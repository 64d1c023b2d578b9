package app.recycler;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adapter that keeps one observer per child adapter, in list order.
 */
public class ObserverAdapter extends RecyclerView.Adapter {
	public class AdapterObserver extends RecyclerView.AdapterDataObserver {
		private Hashtable<RecyclerView.AdapterDataObserver, Boolean> choiceModeObservers = new Hashtable<>();
		private Hashtable<RecyclerView.AdapterDataObserver, Boolean> observers = new Hashtable<>();
	}

	public ArrayList<AdapterObserver> observers = new ArrayList<>();

	public AdapterObserver addObserver(int index, RecyclerView.Adapter adapter) {
		if (adapter == null)
			throw new AssertionError("adapter must not be null");
		AdapterObserver observer = new AdapterObserver();
		// Index must be between 0 and size inclusive, or add throws IndexOutOfBoundsException.
		observers.add(index, observer);
		adapter.registerAdapterDataObserver(observer);
		// The whole list is refreshed because inserting a child can shift every later position.
		notifyDataSetChanged();
		return observer;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	}

	@Override
	public int getItemCount() {
		return 0;
	}
}
