package de.qualenor.rd.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Simple Swing widget with a compact memory usage report
 */
public class MemoryMeter extends JPanel implements ActionListener {

    static public enum MemoryStatus {
        UNKNOWN, INSUFFICIENT, AVAILABLE, ALLOCATABLE;
    };

    /**
     * Static, so entries are shared by all meters and keyed by any caller-chosen string.
     */
    protected static Map<String, Long[]> log = new HashMap<String, Long[]>();
    protected Map<String, Long> info; // current memory info, updated by timer
    protected boolean showMax = true;

    public MemoryMeter() {

        setOpaque(true);

        setStyle(getBackground(), getForeground(), getFont());

        // Must run before the first paint because paintComponent reads info.
        update();

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                showMax = !showMax;
                update();
            }

        });

        // A Swing Timer fires on the event dispatch thread, so update can touch the component
        // directly; refreshes once per second.
        Timer t = new Timer(1000, this);
        t.setRepeats(true);
        t.start();

    }

    /**
     * Sets visual style attributes of the component.
     */
    public void setStyle(Color backgroundColor, Color color, Font font) {
        setBackground(backgroundColor);
        setForeground(color);
        setFont(font);
    }

    /** Updates font and size of the meter. */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Preferred height equals the font size; the width is fixed at 100.
        setPreferredSize(new Dimension(100, font.getSize()));
    }

    /** Update the memory report on timer. */
    @Override
    public void actionPerformed(ActionEvent e) {
        update();
    }

    /** Meter display. */
    @Override
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        int w = getWidth();
        int h = getHeight();
        Color color = getForeground();

        // Bytes to megabytes, rounded, e.g. 52428800 gives 50.
        long free = Math.round(info.get("FREE") / 1024.0 / 1024.0);
        long total = Math.round(info.get("TOTAL") / 1024.0 / 1024.0);

        String txt = free + "M/" + total + "M";

        g.setColor(color);
        int y = SwingUtils.calcVerticalCenterTextPos(g, txt, h / 2);
        int width = SwingUtils.rightText(g, txt, w, y).width;

        // leave room for the text
        int p = 5;
        // The bar gives up the text width plus a 5px gap.
        w = w - width - p;

        // draw the status bar
        g.setColor(color);

        g.drawRect(0, 0, w - 1, h - 1);

        long max = info.get("MAX");

        // maxMemory reports Long.MAX_VALUE when there is no limit; then the bar is scaled to
        // committed memory instead.
        if (showMax && max < Long.MAX_VALUE) {
            // Scaled to MAX, e.g. w = 100, MAX 1000M, TOTAL 400M, FREE 100M gives committed 40,
            // free 10, so 30 pixels solid then 10 translucent.
            int relCommitted = (int) Math.round(1.0 * w * info.get("TOTAL") / info.get("MAX"));
            int relFree = (int) Math.round(1.0 * w * info.get("FREE") / info.get("MAX"));
            int relUsed = relCommitted - relFree;
            g.setColor(color);
            g.fillRect(0, 0, relUsed, h);

            g.setColor(ColorUtils.addAlpha(color, .3f));
            g.fillRect(relUsed, 0, relFree, h);
        }
        else {
            // Scaled to TOTAL, so used and free together always fill the whole bar width.
            int relFree = (int) Math.round(1.0 * w * info.get("FREE") / info.get("TOTAL"));
            int relUsed = w - relFree;
            g.setColor(color);
            g.fillRect(0, 0, relUsed, h);

            g.setColor(ColorUtils.addAlpha(color, .3f));
            g.fillRect(relUsed, 0, relFree, h);
        }

    }

    // Refresh content
    private void update() {

        info = getMemoryInfo();

        StringBuilder text = new StringBuilder("<html>Available Memory:<table>");
        // Only four of the collected keys appear in the tooltip.
        String[] keys = new String[] { "MAX", "TOTAL", "USEDHEAP", "FREE" };
        for (String key : keys) {

            Long value = info.get(key);

            text.append("<tr><th>");
            text.append(key);
            text.append("</th><td>");
            text.append(value);

            text.append("</th><td>(");
            text.append(Math.round(value / 1024.0 / 1024.0));
            text.append("M)</td></tr>");

        }

        text.append("</table></html>");
        setToolTipText(text.toString());

        repaint();

    }

    /**
     * Gets a report on the jvm's memory usage.
     *
     * @return map with memory usage information (used mem, available mem)
     */
    public static Map<String, Long> getMemoryInfo() {

        MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = mb.getHeapMemoryUsage();
        MemoryUsage nonHeap = mb.getNonHeapMemoryUsage();
        Runtime rt = Runtime.getRuntime();

        Map<String, Long> info = new HashMap<String, Long>();
        // maximum size of the memory available
        info.put("MAX", rt.maxMemory());
        // total currently committed by the jvm
        info.put("TOTAL", rt.totalMemory());
        // free memory from the committed memory
        info.put("FREE", rt.freeMemory());

        info.put("COMMITTEDHEAP", heap.getCommitted());
        info.put("USEDHEAP", heap.getUsed());

        info.put("COMMITEDNONHEAP", nonHeap.getCommitted());
        info.put("USEDNONHEAP", nonHeap.getUsed());

        return info;

    }

    /**
     * Notes the current amount of memory used for the specified key, like "before heavy
     * computation at location key".
     */
    public static void watchMemUsage(String key) {
        // Stores the current used heap in both slots; saveMemUsage later overwrites the second.
        long free = getMemoryInfo().get("USEDHEAP");
        log.put(key, new Long[] { free, free });
    }

    /**
     * Returns the change in memory usage since the last indication and a key with
     * {@link #watchMemUsage(String)}.
     */
    public static long saveMemUsage(String key) {

        if (log.containsKey(key)) {

            Long[] values = log.get(key);
            values[1] = getMemoryInfo().get("USEDHEAP");

            // Can be negative when the heap shrank; -1 for an unknown key can't be told apart from
            // a real change of -1 byte.
            return values[1] - values[0];
        }
        else {
            return -1;
        }

    }

    /**
     * Estimates, based on earlier reports of the specified key, whether there's enough memory to do
     * the same run as registered earlier by {@link #watchMemUsage(String)}/
     * {@link #saveMemUsage(String)}.
     */
    public static MemoryStatus estimateMemAvailable(String key) {

        if (log.containsKey(key)) {

            Map<String, Long> info = getMemoryInfo();
            Long[] values = log.get(key);
            // Before any saveMemUsage both slots are equal, so required is 0.
            long required = values[1] - values[0];

            // AVAILABLE when it fits in free committed memory, ALLOCATABLE when it fits in what
            // the JVM may still commit up to MAX.
            if (required < info.get("FREE")) {
                return MemoryStatus.AVAILABLE;
            }
            else if (required < info.get("MAX") - info.get("TOTAL")) {
                return MemoryStatus.ALLOCATABLE;
            }
            else {
                return MemoryStatus.INSUFFICIENT;
            }
        }
        else {
            return MemoryStatus.UNKNOWN;
        }

    }

}
