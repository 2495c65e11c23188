/*
 * Backs a three-column Swing table of activities, keeping one list per priority inside an EnumMap
 * so rows appear grouped in the enum's declaration order. A table row index is mapped to an
 * activity by walking those lists in order. add keeps the cached row count and the fired row
 * events in step with that flattened order. Adding an id that already exists either replaces that
 * row in place or moves it to the top of its new priority group. The model also derives counts per
 * priority, status counts for pending activities and a total byte count.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;

public class ActivityModel extends AbstractTableModel {

    /**
     * Cached total of all list sizes. clear and add must keep it equal to that total, since
     * getRowCount and at rely on it rather than recounting.
     */
    private int size;

    /**
     * EnumMap iterates keys in ordinal order, which fixes the row order. Lists are created on
     * first use and stay in the map even once emptied.
     */
    private final Map<Priority, List<Activity>> content = new EnumMap<>(Priority.class);

    public ActivityModel() {
    }

    public void clear() {
        content.clear();
        size = 0;
        fireTableDataChanged();
    }

    /**
     * Omits priorities whose list is empty. Each key occurs once, so the merge function never
     * runs.
     */
    public Map<Priority, Integer> getCountMap() {
        return content.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey,
                        e -> e.getValue().size(),
                        (i, j) -> i + j,
                        () -> new EnumMap<>(Priority.class)));
    }

    /**
     * Counts statuses only among activities in the PENDING list. Without such a list the result is
     * an empty map.
     */
    public Map<ActivityStatus, Long> getActivityStatusCounts() {
        return Optional.of(Priority.PENDING)
                .map(content::get)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(Activity::getStatus)
                .collect(Collectors.groupingBy(Function.identity(),
                        Collectors.counting()));
    }

    public void add(Activity newActivity) {
        // Leta upp gamla item:t.
        int curIndex = 0;
        int curPartitionIndex = 0;
        Priority curPriority = null;
        List<Activity> curPartition = null;
        Activity curActivity = null;
        // curIndex counts every row before the match across all earlier lists, giving its flat
        // table index, while curPartitionIndex is its position within its own list. Example: with
        // lists of sizes 2 and 3, a match at position 1 of the second list gives curIndex 3 and
        // curPartitionIndex 1.
        for (Map.Entry<Priority, List<Activity>> e : content.entrySet()) {
            curPriority = e.getKey();
            curPartition = e.getValue();
            curPartitionIndex = 0;
            for (Activity candidate : curPartition) {
                if (Objects.equals(newActivity.getId(), candidate.getId())) {
                    curActivity = candidate;
                    break;
                }
                curPartitionIndex++;
                curIndex++;
            }
            if (curActivity != null) {
                break;
            }
        }
        Priority newPriority = newActivity.getPriority();

        // curPartition is also non-null when nothing matched, because it is left pointing at the
        // last list scanned. curActivity is therefore the real test of a match.
        if (curActivity != null && curPartition != null) {
            if (Objects.equals(curPriority, newPriority)) {
                // Uppdatera befintligt item i-place!
                curPartition.set(curPartitionIndex, newActivity);
                fireTableRowsUpdated(curIndex, curIndex);
                return;
            }
            // Ta bort det här itemet!
            curPartition.remove(curPartitionIndex);
            size--;
            // The delete event is fired before the insert below, so listeners see the row leave
            // its old index before it reappears.
            fireTableRowsDeleted(curIndex, curIndex);
        }

        // Lägg till nytt item...

        // Hitta start-index för prioritet
        int newIndex = 0;
        // New rows go to the front of their priority's list, so their table index is the sum of
        // the sizes of all earlier priorities. Example: with earlier lists of sizes 2 and 3, the
        // new row becomes row 5. A moved row has already been removed, so it is not counted twice.
        for (Priority p : Priority.values()) {
            if (p.equals(newPriority)) {
                content.computeIfAbsent(newPriority, k -> new ArrayList<>())
                        .add(0, newActivity);
                size++;
                fireTableRowsInserted(newIndex, newIndex);
                return;
            }

            newIndex += Optional.of(p)
                    .map(content::get)
                    .map(Collection::size)
                    .orElse(0);
        }
    }

    @Override
    public int getRowCount() {
        return size;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    /**
     * Sums the byte counts of all activities, skipping nulls. An empty model gives 0.
     */
    public long getByteCount() {
        return content.values().stream()
                .flatMap(Collection::stream)
                .map(Activity::getByteCount)
                .filter(Objects::nonNull)
                .reduce(0L, (x, y) -> x + y);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Status";
            case 1:
                return "Id";
            case 2:
                return "Info";
            default:
                return null;
        }
    }

    /**
     * Finds flat row n by subtracting each list's size until n falls inside one. Example: with
     * sizes 2 and 3, n = 3 passes the first list leaving 1, then element 1 of the second list is
     * returned. Returns null when n is at or past the cached size.
     */
    private Activity at(int n) {
        if (n >= size) {
            return null;
        }
        for (List<Activity> partition : content.values()) {
            if (partition.size() > n) {
                return partition.get(n);
            }
            n -= partition.size();
        }
        return null;
    }

    /**
     * Maps a status to its Swedish column text. Null gives "-", and any unlisted status falls back
     * to its enum name.
     */
    private static String statusToString(ActivityStatus status) {
        if (status == null) {
            return "-";
        }
        switch (status) {

            case PENDING:
                return "Väntar";
            case STARTING:
                return "Startar";
            case DOWNLOADING:
                return "Hämtar";
            case UNPACKING:
                return "Packar upp";
            case COMPLETED:
                return "Klar";
            case CANCELLED:
                return "Avbruten";
            case FAILED:
                return "Fel";
            case DELETED:
                return "Borttagen";
            default:
                return status.toString();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range rows and unknown columns yield null instead of throwing. Columns 0 to 2
        // match getColumnName.
        if (rowIndex < 0 || rowIndex >= getRowCount()) {
            return null;
        }
        Activity activity = at(rowIndex);
        if (activity == null) {
            return null;
        }
        switch (columnIndex) {
            case 0:
                return statusToString(activity.getStatus());
            case 1:
                return activity.getId();
            case 2:
                return activity.getInfo();
            default:
                return null;
        }
    }
}
