package eclipse.adapter;

/**
 * Its easy to have multiple item view types with this generic adpater
 */
public interface MultiItemTypeSupport<T>
{
    /**
     * Chooses the layout for an item from its view type, letting one adapter mix row layouts.
     */
    int getLayoutId(int itemType, T item);

    int getViewTypeCount();

    int getItemViewType(int position, T t);
}
