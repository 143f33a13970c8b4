/*
 * Minimal insert-only collection backed by a singly linked list. Each add pushes a new node onto
 * the head, so iteration returns items newest first, and no item can be removed.
 */
package com.velverio.map.geometry.graph;

import java.util.Iterator;

public class Bag<Item> implements Iterable<Item>  {
    
    private class Node{
        Item item;
        Node next;
    }
    private class ListIterator implements Iterator<Item>{
        /**
         * The iterator captures the head when it is created, so items added afterwards are not
         * seen by it.
         */
        private Node _current = _first;
        
        public boolean hasNext(){
            return _current != null;
        }
        
        public Item next(){
            Item item = _current.item;
            _current = _current.next;
            return item;
        }
        
        public void remove(){};
    }
    
    private Node _first;
    
    public void add(Item item){
        Node oldFirst = _first;
        _first = new Node();
        _first.item = item;
        _first.next = oldFirst;
    }
    
    @Override
    public Iterator<Item> iterator(){
        return new ListIterator();
    }
}
