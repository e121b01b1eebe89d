/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class Group extends Element implements Iterable<Element>
{
    private List<Element> _elements = new ArrayList<>();

    public static Group of(final Element... elements)
    {
        final Group group = new Group();
        group._elements.addAll(Arrays.asList(elements));
        return group;
    }

    public <T> Optional<T> getElementOfType(final Class<T> type)
    {
        return _elements.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public Optional<Element> findElementByID(final String id)
    {
        return _elements.stream().filter(e -> id.equals(e.getID())).findFirst();
    }

    @Override
    public Iterator<Element> iterator() {return _elements.iterator();}
}
