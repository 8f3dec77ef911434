/*
 * Wraps an ArrayList and tells registered observers about each insert, removal or bulk addition,
 * always after the list has changed. Membership, lookup and removal use the supplied comparator
 * when there is one, and fall back to the elements' equals otherwise. Observers are called in
 * reverse order of registration.
 */
package contacts;

import android.database.Observable;

import java.util.ArrayList;

public class ObservableList<E> extends Observable<ObservableList.ListObserver<E>> {
  public interface ListObserver<E> {
    void onChanged();
    void onItemRemoved(int pos, E item);
    void onItemInserted(int pos, E item);
  }

  private void notifyChanged() {
    // Walking from the end lets an observer unregister itself during its callback without any
    // other observer being skipped.
    for (int i = mObservers.size() - 1; i >= 0; i--) {
      mObservers.get(i).onChanged();
    }
  }

  private void notifyItemInserted(int pos, E item) {
    for (int i = mObservers.size() - 1; i >= 0; i--) {
      mObservers.get(i).onItemInserted(pos, item);
    }
  }

  private void notifyItemRemoved(int pos, E item) {
    for (int i = mObservers.size() - 1; i >= 0; i--) {
      mObservers.get(i).onItemRemoved(pos, item);
    }
  }

  public interface EqualityComparator<E> {
    boolean compare(E e1, E e2);
  }

  public ObservableList(EqualityComparator<E> comparator) {
    this.comparator = comparator;
  }

  public void add(int idx, E item) {
    items.add(idx, item);
    notifyItemInserted(idx, item);
  }

  public void addIfAbsent(E item) {
    if (!contains(item)) {
      // Appending through add gives observers an insert event whose position equals the old size.
      add(size(), item);
    }
  }

  public void addAll(ArrayList<E> e) {
    items.addAll(e);
    // Bulk additions send only onChanged, not one insert event per item.
    notifyChanged();
  }

  public boolean contains(E item) {
    return indexOf(item) != -1;
  }

  public E get(int idx) {
    return items.get(idx);
  }

  public ArrayList<E> getItems() {
    // Returns the backing list itself, so changes made through it reach no observers.
    return items;
  }

  public int indexOf(E item) {
    if (comparator != null) {
      for (int i = 0; i < items.size(); i++) {
        // The searched item is passed first and the stored item second, and the first match wins.
        if (comparator.compare(item, items.get(i))) {
          return i;
        }
      }
      return -1;
    } else {
      return items.indexOf(item);
    }
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  public void remove(E item) {
    int idx = indexOf(item);
    if (idx != -1) {
      items.remove(idx);
      // Only the first match is removed, and observers receive the item passed in, which may be a
      // different object that the comparator treats as equal.
      notifyItemRemoved(idx, item);
    }
  }

  public int size() {
    return items.size();
  }

  @Override
  public String toString() {
    return items.toString();
  }

  private final ArrayList<E> items = new ArrayList<>();
  private final EqualityComparator<E> comparator;
}
