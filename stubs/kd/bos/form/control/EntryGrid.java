// Stand-in for the platform's entry grid: the rows the user selected.
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** User action: "select" rows by comma-separated indexes; none clears. */
    @Override
    public void act(String verb, String rows) {
        if (!"select".equals(verb)) {
            super.act(verb, rows);
            return;
        }
        selectRows = Arrays.stream(rows == null ? new String[0] : rows.split(",")).filter(r -> !r.isEmpty())
                .mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public String describe() {
        return (super.describe() + " selected " + Arrays.toString(selectRows)).trim();
    }
}
