// Stand-in for the maker's com.pi.general library (not served): a DiffUtil callback for lists
// whose items are told apart by an id field.
package com.pi.general;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SimpleDiffUtil<T> extends DiffUtil.Callback {
    public interface IdField<T> {
        Object get(T item);
    }

    private final List<T> oldItems;
    private final List<T> newItems;
    private final IdField<T> idField;

    private SimpleDiffUtil(List<T> oldItems, List<T> newItems, IdField<T> idField) {
        this.oldItems = new ArrayList<>(oldItems);
        this.newItems = new ArrayList<>(newItems);
        this.idField = idField;
    }

    public DiffUtil.DiffResult calculateDiff() {
        return DiffUtil.calculateDiff(this);
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return Objects.equals(idField.get(oldItems.get(oldPosition)), idField.get(newItems.get(newPosition)));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return Objects.equals(oldItems.get(oldPosition), newItems.get(newPosition));
    }

    public static final class Builder<T> {
        private List<T> oldItems = new ArrayList<>();
        private List<T> newItems = new ArrayList<>();
        private IdField<T> idField = item -> item;

        public Builder<T> setOldItems(List<T> items) {
            oldItems = items;
            return this;
        }

        public Builder<T> setNewItems(List<T> items) {
            newItems = items;
            return this;
        }

        public Builder<T> setIdField(IdField<T> idField) {
            this.idField = idField;
            return this;
        }

        public SimpleDiffUtil<T> build() {
            return new SimpleDiffUtil<>(oldItems, newItems, idField);
        }
    }
}
