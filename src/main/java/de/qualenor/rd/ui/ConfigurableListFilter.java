package de.qualenor.rd.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter helper class for use in roots panes
 */
public class ConfigurableListFilter {

	/**
	 * A null or empty array means no filtering. Values are 1-based positions.
	 */
	private int[] indices;

	public void setFilter(int... indices) {
		this.indices = indices;
	}

	/**
	 * Set filter to filter given comma seperated value string that will be parsed to list
	 */
	public void setFilter(String text) {
		if (text == null || text.isEmpty()) {
			indices = null;
		} else {

			// Tokens that are not integers are skipped, so "1, x, 3" gives [1, 3].
			String[] tokens = text.split(",");
			List<Integer> indices = new ArrayList<Integer>();
			for (int i = 0; i < tokens.length; i++) {
				try {
					int n = Integer.parseInt(tokens[i].trim());
					indices.add(n);
				} catch (NumberFormatException e) {
					continue;
				}
			}
			this.indices = new int[indices.size()];
			for (int i = 0; i < indices.size(); i++) {
				this.indices[i] = indices.get(i);
			}
		}

	}

	public <E> List<E> filter(List<E> roots) {
		if (indices == null || indices.length == 0) {
			return roots;
		} else {
			List<E> filtered = new ArrayList<E>();
			for (int i : indices) {
				// Out-of-range positions are ignored. The output keeps the order and duplicates of
				// indices, so "2,2" lists the second item twice.
				if (i >= 1 && i <= roots.size()) {
					filtered.add(roots.get(i - 1));
				}
			}
			return filtered;
		}
	}

}
