/*
 * Groups the packets taken at one moment, one per content class in insertion order, and frees them
 * by reference count. of() builds the group with a count of one; each extra holder calls increment
 * before taking it and decrement when done, and the decrement that reaches zero calls delete,
 * which has each packet free its native content.
 */
package cattura.packet;

import cattura.utils.data_structures.RefCounted;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The packets of one moment, keyed by their content's class. It starts with one reference, its
 * sender's; when the last reference is given back, its native content is deleted.
 */
public class Packets implements RefCounted
{
    private final Map<Class, Packet> _packets = new LinkedHashMap<>();
    private final AtomicInteger      _references = new AtomicInteger(1);

    public static Packets of(final Packet<?>... packets)
    {
        final Packets out = new Packets();
        // Keyed by runtime class, so a later packet whose content has the same class replaces an
        // earlier one.
        for (final Packet<?> packet : packets) out._packets.put(packet.getContent().getClass(), packet);
        return out;
    }

    public Map<Class, Packet> getPackets() {return Collections.unmodifiableMap(_packets);}

    public Map<Class, Packet> getPackets(final Packet.Type type)
    {
        final Map<Class, Packet> out = new LinkedHashMap<>();
        _packets.forEach((cls, packet) -> {if (packet.getType() == type) out.put(cls, packet);});
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Packet<T>> getPacket(final Class<T> type)
    {
        return Optional.ofNullable((Packet<T>) _packets.get(type));
    }

    public boolean has(final Class<?> type) {return _packets.containsKey(type);}

    public boolean has(final Packet.Type type) {return !getPackets(type).isEmpty();}

    public void delete() {_packets.values().forEach(Packet::delete);}

    @Override
    public void increment() {_references.incrementAndGet();}

    @Override
    public void decrement()
    {
        // Only the step to exactly zero deletes; further decrements go below zero and delete
        // nothing again.
        if (_references.decrementAndGet() == 0) delete();
    }
}
