package com.jallavan.gemini.client;

import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.Search;
import com.jallavan.gemini.SearchInfo;
import com.jallavan.gemini.XMLIO;
import com.jallavan.io.CommonOps;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Content of the Query History window: the searches saved in FileIO.DEFAULT_SEARCH_SAVING_FOLDER,
 * one row each, and an Open button that loads the selected one into the Query and Results tabs.
 */
public class GHistoryArea extends JPanel {

	/**
	 * Read-only cells: the table only lists the saved searches, and Open reads the search again
	 * from its file, not from the cells.
	 */
	private static final String[] COLUMNS = { "Name", "Search Terms", "Results", "Notes" };

	private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};

	private final JTable table = new JTable(model);

	/** The .qry file of each row, in row order. */
	private final ArrayList files = new ArrayList();

	public GHistoryArea() {
		setLayout(new BorderLayout());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(560, 240));
		add(scroll, BorderLayout.CENTER);

		JButton open = new JButton("Open");
		open.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				// No row sorter is set, so the selected view row is also the index into files;
				// nothing happens when no row is selected.
				if (row > -1)
					open((File) files.get(row));
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(open);
		add(buttons, BorderLayout.SOUTH);

		refresh();
	}

	/**
	 * Reads the saving folder again, so searches saved since the last call are listed. Files that
	 * cannot be read as a saved search are left out.
	 */
	void refresh() {
		// The rows and files are cleared together so that row i keeps matching files.get(i).
		model.setRowCount(0);
		files.clear();
		String[] names = FileIO.DEFAULT_SEARCH_SAVING_FOLDER.list();
		// File.list returns null when the folder is missing or cannot be read; the table then
		// stays empty.
		if (names == null)
			return;
		// File.list gives no particular order; sorting lists the searches by file name.
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			if (!names[i].endsWith(FileIO.QUERY_TLE))
				continue;
			File f = new File(FileIO.DEFAULT_SEARCH_SAVING_FOLDER, names[i]);
			SearchInfo info;
			try {
				info = XMLIO.getSearchInfoFromXML(new String(CommonOps.readFile(f)));
			} catch (IOException e) {
				continue;
			}
			// A null result is handled like an unreadable file: the file gets no row.
			if (info == null)
				continue;
			model.addRow(new Object[] { info.getName(), info.getSearchTerms(), info.getResultsCount(),
				info.getNotes() });
			// Added right after its row and skipped together with it, so both lists keep the same
			// length and order.
			files.add(f);
		}
	}

	/**
	 * Puts the saved search's query into the Query tab and its results into the main window's
	 * Results tab, which then shows.
	 */
	private final void open(File f) {
		Search s;
		try {
			s = XMLIO.createSearchFromXML(new String(CommonOps.readFile(f)));
		} catch (IOException e) {
			s = null;
		}
		if (s == null) {
			JOptionPane.showMessageDialog(this, "The saved search '" + f.getName() + "' could not be read.",
				"Query History", JOptionPane.WARNING_MESSAGE);
			return;
		}
		GeminiClient g = GeminiClient.getGemini();
		g.getGQueryArea().setSearch(s);

		GMainFrame mf = g.getGMainFrame();
		Component[] cs = mf.getContentPane().getComponents();
		// Every tabbed pane placed directly in the content pane must have a tab titled "Results"
		// holding a GResultsArea, or the lookup or the cast fails.
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JTabbedPane) {
				JTabbedPane tp = (JTabbedPane) cs[i];
				GResultsArea ra = (GResultsArea) tp.getComponentAt(tp.indexOfTab("Results"));
				ra.clearResults();
				ra.newResults(s.getResults());
				ra.setFresh(false);
			}
		}
		mf.switchTabs(1);
		mf.toFront();
	}
}
