/*
 * Shows a Spinner-based menu of grouped toggle items, whose dropdown lists each item's name with
 * the state label of its group's active item. Callers add groups with addGroup and then call init,
 * which builds a MenuAdapter that snapshots the item count, so items added after init stay out of
 * view. Selecting a row runs Item.click, refreshes the rows through MenuAdapter.update and reports
 * the item id and new state to the ItemClickListener. Access to the items list is synchronized on
 * the list, and access to the listener is synchronized on the menu itself.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomMenu extends Spinner
{
    private ItemClickListener listener = null;

    public CustomMenu(final Context p_context, final AttributeSet p_attrs)
    {
        super(p_context, p_attrs);
    }

    public CustomMenu(final Context p_context, final AttributeSet p_attrs, final int p_defStyleAttr)
    {
        super(p_context, p_attrs, p_defStyleAttr);
    }

    /**
     * Holds the state labels shared by the items of one group, and which of those items is active;
     * a group has at most one active item.
     */
    private static class Group
    {
        String[] states;
        Item active = null;

        Group(final String[] p_states)
        {
            this.states = p_states;
        }
    }

    private static class Item
    {
        Group group;
        String name;
        int state;
        int id;

        /**
         * The first item created for a group becomes its active item, so a fresh group shows its
         * first item as selected.
         */
        Item(final int p_id, final Group p_group, final String p_name, final int p_state)
        {
            this.group = p_group;
            this.name = p_name;
            this.state = p_state;
            this.id = p_id;

            if (p_group.active == null)
            {
                p_group.active = this;
            }
        }

        String getStateString()
        {
            // Only the active item shows a label, taken from states at its own state index; every
            // other item shows an empty string.
            return this.group.active == this ? this.group.states[this.state] : "";
        }

        /**
         * Clicking the active item advances its state and wraps to 0 after the last label, e.g.
         * with three labels state 2 goes to 0; clicking another item only makes that item active
         * and keeps its state.
         */
        Item click()
        {
            if (this.group.active == this)
            {
                this.state = (this.state + 1) < this.group.states.length ? this.state + 1 : 0;
            }
            else
            {
                this.group.active = this;
            }

            return this;
        }
    }

    private final ArrayList<Item> items = new ArrayList<>();

    /**
     * Returns the state of the first item with that id, or -1 when no item has it.
     */
    public int getItemState(final int p_id)
    {
        for (int i = 0, n = this.items.size(); i < n; i++)
        {
            if (this.items.get(i).id == p_id)
            {
                return this.items.get(i).state;
            }
        }

        return -1;
    }

    /**
     * Must run after the groups are added, because the adapter created here fixes its row count.
     */
    public void init()
    {
        final MenuAdapter adapter = new MenuAdapter(super.getContext());
        super.setAdapter(adapter);
        super.setClickable(true);
        super.setSelection(-1);
        // Parks the selection on the extra row past the items, so that any real row picked next
        // counts as a new selection and fires onItemSelected, even if it is the row picked last
        // time.
        adapter.update();

        super.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> p_parent, final View p_view, final int p_position, final long p_id)
            {
                // The extra row is disabled, so the selection that update makes changes nothing
                // here.
                if (adapter.isEnabled(p_position))
                {
                    Item selected = null;
                    synchronized (items)
                    {
                        // Guards against items cleared after init, while the adapter still reports
                        // the old count.
                        if (p_position < items.size())
                        {
                            selected = items.get(p_position).click();
                        }
                    }

                    if (selected != null)
                    {
                        adapter.update();
                        notifyListener(selected.id, selected.state);
                    }
                }
            }

            public void onNothingSelected(final AdapterView<?> p_parent)
            {
            }
        });
    }

    private class MenuAdapter extends ArrayAdapter<String>
    {
        /**
         * Number of item rows, read once from items when the adapter is built.
         */
        private final int count;
        /**
         * Set by update so that the next getCount call reports one extra row, which lets
         * setSelection reach index count.
         */
        private boolean pendingUpdate = false;

        MenuAdapter(final Context p_context)
        {
            super(p_context, R.layout.empty);

            synchronized (CustomMenu.this.items)
            {
                this.count = CustomMenu.this.items.size();
            }
        }

        @Override
        public boolean isEnabled(final int p_position)
        {
            return p_position < this.count;
        }

        @Override
        public View getView(final int p_position, final View p_convertView, final ViewGroup p_parent)
        {
            // The closed spinner uses the same row layout and text as the dropdown.
            return this.getDropDownView(p_position, p_convertView, p_parent);
        }

        @Override
        public View getDropDownView(final int p_position, final View p_convertView, final ViewGroup p_parent)
        {
            View result = p_convertView;

            if (result == null)
            {
                result = View.inflate(this.getContext(), R.layout.custommenu_item, null);
            }

            this.updateItem(result, p_position);

            return result;
        }

        void updateItem(final View p_view, final int p_position)
        {
            // The extra row past the items keeps whatever text its view already held.
            if (p_position >= this.count)
            {
                return;
            }

            synchronized (CustomMenu.this.items)
            {
                if (p_position >= CustomMenu.this.items.size())
                {
                    return;
                }
                final Item item = CustomMenu.this.items.get(p_position);
                ((TextView) p_view.findViewById(R.id.sign)).setText(item.getStateString());
                ((TextView) p_view.findViewById(R.id.text1)).setText(item.name);
            }
        }

        @Override
        public int getCount()
        {
            // The flag is cleared on its first read, so only the getCount call that follows update
            // sees count + 1; later calls report the items alone.
            if (this.pendingUpdate)
            {
                this.pendingUpdate = false;

                return this.count + 1;
            }

            return this.count;
        }

        /**
         * For example, with three items getCount gives 4 once, and the selection goes to index 3,
         * the disabled extra row.
         */
        public void update()
        {
            this.pendingUpdate = true;
            notifyDataSetChanged();
            CustomMenu.this.setSelection(this.count);
        }
    }

    public void setListener(final ItemClickListener p_listener)
    {
        synchronized (this)
        {
            this.listener = p_listener;
        }
    }

    /**
     * The menu's lock is held during the callback, so setListener waits until the callback
     * returns.
     */
    private void notifyListener(final int p_id, final int p_state)
    {
        synchronized (this)
        {
            if (this.listener != null)
            {
                this.listener.onMenuItemClick(this, p_id, p_state);
            }
        }
    }

    /**
     * Each item takes its id from p_ids at the same index as its name, so p_ids needs at least as
     * many entries as p_names; every item starts at state 0.
     */
    public void addGroup(final String[] p_states, final String[] p_names, final int[] p_ids)
    {
        synchronized (this.items)
        {
            final Group group = new Group(p_states);
            for (int i = 0; i < p_names.length; ++i)
            {
                this.items.add(new Item(p_ids[i], group, p_names[i], 0));
            }
        }
    }

    /**
     * Removes the items but leaves the adapter's count, which was fixed at init.
     */
    public void clear()
    {
        synchronized (this.items)
        {
            this.items.clear();
        }
    }

    @Override
    public void draw(final Canvas p_canvas)
    {
        // Paints only the background, stretched to the view bounds; the view's own content and
        // children are not drawn.
        final Drawable bg = this.getBackground();

        bg.setBounds(0, 0, this.getWidth(), this.getHeight());
        bg.draw(p_canvas);
    }

    interface ItemClickListener
    {
        void onMenuItemClick(CustomMenu p_menu, final int p_id, final int p_value);
    }
}
