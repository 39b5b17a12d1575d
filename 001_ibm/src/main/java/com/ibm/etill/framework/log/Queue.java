/*
 * A first-in first-out queue of objects, kept as a doubly linked list between two fixed sentinel
 * nodes. addElement links items just before the tail sentinel and removeElement unlinks them just
 * after the head sentinel, so items leave in arrival order. Every public method is synchronized on
 * the queue, so links and count change together.
 */
package com.ibm.etill.framework.log;

public class Queue
{
  // [Copyright]
  private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Systems " +
		"(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.  " +
		" US Government Users Restricted Rights - Use, duplication or " +
		" disclosure restricted by GSA ADP Schedule Contract with Northwind Systems";

  /**
   * Both sentinels hold null data and are never unlinked, so every stored item lies between them
   * and no link is ever null during traversal.
   */
  private QueueItem head = null, tail = null;
  private int nNumItems = 0;

  public Queue()
  {
    head = new QueueItem(null);
    tail = new QueueItem(null);

    head.setNextItem(tail);
    tail.setPrevItem(head);
  }

  public synchronized boolean isEmpty()
  {
    return (tail.getPrevItem() == head);
  }

  public synchronized int size()
  {
    return nNumItems;
  }

  public synchronized Object getHead()
  {
    // Peeks without unlinking; an empty queue yields null, as does a stored null item, so the
    // result alone cannot tell the two apart.
    Object objData = null;
    QueueItem tempItem = head.getNextItem();

    if (tempItem != tail)
    {
      objData = tempItem.getData();
    }

    return objData;
  }

  public synchronized Object getTail()
  {
    Object objData = null;
    QueueItem tempItem = tail.getPrevItem();

    if (tempItem != head)
    {
      objData = tempItem.getData();
    }

    return objData;
  }

  public synchronized void addElement(Object objData)
  {
    QueueItem newItem = new QueueItem(objData);
    QueueItem tempItem = null;

    // The old last node is read first because tail's previous link is overwritten below; on an
    // empty queue it is the head sentinel.
    tempItem = tail.getPrevItem();
    newItem.setPrevItem(tempItem);
    newItem.setNextItem(tail);
    tempItem.setNextItem(newItem);
    tail.setPrevItem(newItem);

    nNumItems++;
  }

  public synchronized Object removeElement()
  {
    QueueItem tempItem = head.getNextItem();
    Object objData = null;

    // On an empty queue nothing is unlinked, the count is unchanged and null is returned.
    if (tempItem != tail)
    {
      objData = tempItem.getData();
      QueueItem prevItem = tempItem.getPrevItem();
      QueueItem nextItem = tempItem.getNextItem();

      prevItem.setNextItem(nextItem);
      nextItem.setPrevItem(prevItem);

      tempItem = null;
      nNumItems--;
    }

    return objData;
  }

  private class QueueItem
  {
    private Object objData = null;
    private QueueItem prevItem = null, nextItem = null;

    public QueueItem(Object objData)
    {
      setData(objData);
    }

    public QueueItem(Object objData, QueueItem prevItem, QueueItem nextItem)
    {
      this(objData);
      setPrevItem(prevItem);
      setNextItem(nextItem);
    }

    public void setData(Object objData)
    {
      this.objData = objData;
    }

    public Object getData()
    {
      return objData;
    }

    public void setPrevItem(QueueItem prevItem)
    {
      this.prevItem = prevItem;
    }

    public QueueItem getPrevItem()
    {
      return prevItem;
    }

    public void setNextItem(QueueItem nextItem)
    {
      this.nextItem = nextItem;
    }

    public QueueItem getNextItem()
    {
      return nextItem;
    }
  }
}
