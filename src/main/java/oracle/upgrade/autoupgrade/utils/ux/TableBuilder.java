/*
 * Builds the table in two passes: first every cell as text, header row first, to find each
 * column's width, then the framed lines. For columns Name and Id and one row orcl, 7, the widths
 * are 4 and 2. The result is +------+----+, then | Name | Id |, the rule again, | orcl | 7  | and
 * a closing rule.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import oracle.upgrade.commons.context.Constants;

/**
 * Lays out rows as a text table: one column per getter, each as wide as its widest cell.
 */
public final class TableBuilder<T> {

    private final List<String> headers = new ArrayList<>();
    private final List<Function<? super T, ?>> getters = new ArrayList<>();

    public void addColumn(String header, Function<? super T, ?> getter) {
        headers.add(header);
        getters.add(getter);
    }

    public String createString(List<T> rows) {
        List<String[]> cells = new ArrayList<>();
        cells.add(headers.toArray(new String[0]));
        for (T row : rows) {
            String[] line = new String[getters.size()];
            for (int i = 0; i < line.length; i++) {
                Object value = getters.get(i).apply(row);
                // A null value prints as an empty cell.
                line[i] = value == null ? "" : String.valueOf(value);
            }
            cells.add(line);
        }
        int[] widths = new int[headers.size()];
        for (String[] line : cells) {
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(widths[i], line[i].length());
            }
        }
        StringBuilder rule = new StringBuilder("+");
        for (int width : widths) {
            // The two extra dashes cover the space on each side of a cell.
            rule.append("-".repeat(width + 2)).append('+');
        }
        StringBuilder sb = new StringBuilder(rule).append(Constants.NEW_LINE);
        for (int r = 0; r < cells.size(); r++) {
            sb.append('|');
            for (int i = 0; i < widths.length; i++) {
                String cell = cells.get(r)[i];
                sb.append(' ').append(cell).append(" ".repeat(widths[i] - cell.length())).append(" |");
            }
            sb.append(Constants.NEW_LINE);
            // Only the header row gets a rule beneath it; with no rows, the header sits between
            // two rules.
            if (r == 0) {
                sb.append(rule).append(Constants.NEW_LINE);
            }
        }
        return sb.append(rule).toString();
    }
}
