/*
 * Receives a callback after each root is traced, with its running count and stats, and once when
 * the whole batch is done.
 */
package de.qualenor.rd;

import de.qualenor.rd.utils.ValueContainer;

import java.util.List;

public interface TracingListener
{
    void stepComplete(int count, Root root, ValueContainer stats);

    void tracingComplete(List<Root> roots);
}
