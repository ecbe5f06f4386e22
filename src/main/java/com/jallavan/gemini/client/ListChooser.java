/*
 * Lets a user build a subset by moving items from a left list of available objects into a right
 * list of chosen ones. The right list uses NoDuplicateListModel, which ignores items already
 * present and, when sorting is on, inserts each item in order of its toString text. Four buttons
 * drive all changes after construction: add all, add the highlighted left items, clear the right
 * list, or remove the highlighted right items. The left list is never changed by them. Callers
 * read the chosen items with getSelection and can hear each later change through
 * addPickedListener.
 */
package com.jallavan.gemini.client;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataListener;

public class ListChooser extends JPanel
{
	final JList	available;
	final JList	selected;

	DefaultListModel availableModel;
	NoDuplicateListModel	selectedModel;

	/**
	 * Returns every item in the right list in display order, not just the highlighted ones; it is
	 * an empty array when nothing is chosen.
	 */
	public Object[] getSelection()
	{
		return ((NoDuplicateListModel)selected.getModel()).toArray();
	}

	/**
	 * The listener hears the adds, removes and clears the buttons make on the right list.
	 */
	public void addPickedListener(ListDataListener ldl)
	{
		((NoDuplicateListModel)selected.getModel()).addListDataListener(ldl);
	}

	public ListChooser(String leftLabelString,
	                   Object leftObjects[],
	                   String rightLabelString,
	                   Object rightObjects[])
	{
		this (leftLabelString, leftObjects, rightLabelString, rightObjects, true);
	}

	/**
	 * Null labels become empty text and null arrays become empty lists, so either side may be
	 * omitted; null elements inside the arrays are skipped. With sortWhenUseable false, the right
	 * list keeps insertion order.
	 */
	public ListChooser(String leftLabelString,
	                   Object leftObjects[],
	                   String rightLabelString,
	                   Object rightObjects[],
	                   boolean sortWhenUseable)
	{
		if (leftLabelString == null)
		{
			leftLabelString = "";
		}

		if (rightLabelString == null)
		{
			rightLabelString = "";
		}

		if (leftObjects == null)
		{
			leftObjects = new Object[0];
		}

		if (rightObjects == null)
		{
			rightObjects = new Object[0];
		}

		// Construct GUI pieces

		JLabel leftLabel =  new JLabel(leftLabelString);
		leftLabel.setAlignmentX(LEFT_ALIGNMENT);
		JLabel rightLabel = new JLabel(rightLabelString);
		rightLabel.setAlignmentX(LEFT_ALIGNMENT);

		available = new JList();
		availableModel = new DefaultListModel();

		for (int i = 0; i < leftObjects.length; i++)
		{
			if (leftObjects[i] != null)
			{
				availableModel.addElement(leftObjects[i]);
			}
		}

		available.setModel(availableModel);

		available.setAlignmentX(LEFT_ALIGNMENT);

		// The lists scroll, so long lists and long items can all be reached.
		JScrollPane leftScroller = new JScrollPane(available);
		// Each scroll pane sits in its own FlowLayout panel, which keeps it at this preferred size
		// inside the vertical BoxLayout column.
		leftScroller.setPreferredSize(new Dimension(180, 110));
		JPanel leftListContainer = new JPanel();
		leftListContainer.setAlignmentX(LEFT_ALIGNMENT);
		leftListContainer.add(leftScroller);

		selected  = new JList();

		// Initial right-hand items pass through the model's addElement, so duplicates among them
		// are dropped and, when sorting, they end up ordered.
		NoDuplicateListModel selectedModel = new NoDuplicateListModel(this, sortWhenUseable);

		for (int i = 0; i < rightObjects.length; i++)
		{
			if (rightObjects[i] != null)
			{
				selectedModel.addElement(rightObjects[i]);
			}
		}
		selected.setModel(selectedModel);
		selected.setAlignmentX(LEFT_ALIGNMENT);

		// Keeps both lists the same fixed size whatever their contents.
		JScrollPane rightScroller = new JScrollPane(selected);
		rightScroller.setPreferredSize(leftScroller.getPreferredSize());
		JPanel rightListContainer = new JPanel();
		rightListContainer.setAlignmentX(LEFT_ALIGNMENT);
		rightListContainer.add(rightScroller);

		////// set up action components /////

		JButton addAllButton    = new JButton("Add All ->>");
		JButton addButton       = new JButton("Add Item -->");

		JButton removeAllButton = new JButton("<<- Remove All");
		JButton removeButton    = new JButton("<-- Remove Item");

		// wire up the buttons to move elements around
		addAllButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				Object[] obj = ((DefaultListModel)available.getModel()).toArray();

				for (int i = 0; i < obj.length; i++)
				{
					((NoDuplicateListModel)selected.getModel()).addElement(obj[i]);
				}
			}
		});

		addButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				Object[] obj = available.getSelectedValues();

				for (int i = 0; i < obj.length; i++)
				{
					((NoDuplicateListModel)selected.getModel()).addElement(obj[i]);
				}
			}
		});

		removeAllButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				((NoDuplicateListModel)selected.getModel()).clear();
			}
		});

		// removeElement drops the first equal item, which is the only one since the model holds no
		// duplicates.
		removeButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				Object[] obj = selected.getSelectedValues();

				for (int i = 0; i < obj.length; i++)
				{
					((NoDuplicateListModel)selected.getModel()).removeElement(obj[i]);
				}
			}
		});

		//  Now we have to set up the positioning of the components
		JPanel leftPanel    = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		JPanel centerPanel  = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		JPanel rightPanel   = new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

		leftPanel.add(leftLabel);
		leftPanel.add(leftListContainer);

		centerPanel.add(Box.createRigidArea(new Dimension(20,20)));
		centerPanel.add(addAllButton);
		centerPanel.add(addButton);
		centerPanel.add(removeAllButton);
		centerPanel.add(removeButton);

		rightPanel.add(rightLabel);
		rightPanel.add(rightListContainer);

		// The panel's default FlowLayout places the three columns side by side: available list,
		// buttons, chosen list.
		add(leftPanel);
		add(centerPanel);
		add(rightPanel);
	}

	/**
	 * DefaultListModel that ignores an item equal to one it already holds. With keepSorted on, it
	 * also places each new item before the first existing item whose toString is greater, compared
	 * case-sensitively with String.compareTo.
	 */
	private static class NoDuplicateListModel extends DefaultListModel
	{
		boolean    keepSorted;
		final ListChooser owner;

		public void addElement(Object obj)
		{
			if (!contains(obj))
			{
				if (keepSorted)
				{
					String item = obj.toString();

					if (item == null)
					{
						item = "";
					}

					Object[] items = toArray();

					int i;

					// Example: with items "apple" and "pear", adding "kiwi" finds it greater than
					// "apple" but less than "pear", so it goes in at index 1 and i becomes 2 + 5 =
					// 7, ending the loop; the check below sees 7 and skips the append. Adding
					// "zebra" leaves i at 2, so it is appended.
					for (i = 0; i < items.length; i++)
					{
						if (item.compareTo(items[i].toString()) < 0)
						{
							super.add(i, obj);
							i = items.length + 5;
						}
					}

					if (i < items.length + 5)
					{
						super.addElement(obj);
					}
				}
				else
				{
					super.addElement(obj);
				}
			}
		}

		/**
		 * With keepSorted on, the given index is ignored and the item goes to its sorted place, as
		 * in addElement; otherwise it goes at index.
		 */
		public void add(int index, Object obj)
		{
			if (!contains(obj))
			{
				if (keepSorted)
				{
					String item = obj.toString();

					if (item == null)
					{
						item = "";
					}

					Object[] items = toArray();

					int i;

					for (i = 0; i < items.length; i++)
					{
						if (item.compareTo(items[i].toString()) < 0)
						{
							super.add(i, obj);
							i = items.length + 5;
						}
					}

					if (i < items.length + 5)
					{
						super.addElement(obj);
					}
				}
				else
				{
					super.add(index, obj);
				}
			}
		}

		public NoDuplicateListModel(ListChooser owner, boolean sortWhenUseable)
		{
			super();
			this.owner  = owner;
			keepSorted  = sortWhenUseable;
		}

		public NoDuplicateListModel(ListChooser owner)
		{
			this (owner, true);
		}
	}
}
