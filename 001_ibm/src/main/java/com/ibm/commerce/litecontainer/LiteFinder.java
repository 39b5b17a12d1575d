/*
 * Enumerates entity objects built from a JDBC result set, in one of two modes chosen at
 * construction. With newTransaction set, the constructor drains every row into a list of distinct
 * primary keys, closes the result set and statement, and commits the current LiteTransaction;
 * nextElement then rebuilds each object from its key. Otherwise the finder registers with the
 * current transaction and reads rows lazily, holding one prefetched object in _nextObject and the
 * keys already returned in _keySet. When the rows run out, close releases the JDBC resources and
 * unregisters the finder. Subclasses supply constructObject and constructObjectFromKey.
 */
package com.ibm.commerce.litecontainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.ejb.EJBObject;

/**
 * Enumerates the objects built from a query result, skipping rows whose
 * primary key was already returned.
 */

public abstract class LiteFinder implements Enumeration {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    private ResultSet _resultSet = null;
    private PreparedStatement _preparedStatement = null;
    private Vector _objects = null;
    private HashSet _keySet = null;
    private Object _nextObject;
    private boolean _moreRows = true;
    
    public LiteFinder(PreparedStatement preparedStatement, ResultSet resultSet, boolean newTransaction) {
        if (newTransaction) {
            // read all keys up front so the transaction can be committed right away
            _objects = new Vector();
            try {
                while (resultSet.next()) {
                    Object key = ((EJBObject) constructObject(resultSet)).getPrimaryKey();
                    // Vector.contains compares with equals by a linear scan, so keys keep their
                    // first-seen order and a repeated key is dropped.
                    if (!_objects.contains(key)) _objects.addElement(key);
                }
            }
            catch (Exception e) {e.printStackTrace();}
            try {resultSet.close();}
               catch (Exception e) {}
            try {preparedStatement.close();}
               catch (Exception e) {}
            try {LiteTransaction.getTransaction().commit();} catch (Exception e) {}
        }
        else {
            LiteTransaction.getTransaction().addFinder(this);
            _resultSet = resultSet;
            _preparedStatement = preparedStatement;
            _keySet = new HashSet();
            // Prefetching one object here lets hasMoreElements answer without touching the result
            // set.
            nextResultSet();
        }
    }

    public boolean hasMoreElements() {
        // The eager mode is signalled by a non-null _objects; the lazy mode depends only on
        // whether a prefetched object is waiting.
        return (_objects != null ? _objects.size() > 0 : _nextObject != null);
    }

    public Object nextElement() throws NoSuchElementException {
        if (!hasMoreElements()) throw new NoSuchElementException();
        Object object = null;
        if (_objects != null) {
            object = constructObjectFromKey(_objects.remove(0));
        }
        else {
            object = _nextObject;
            _nextObject = null;
            nextResultSet();
        }
        return object;
    }
    
    public void nextResultSet() {
        // Loops until it holds a new object or the rows end. For keys A, A, B, after A is returned
        // the next pass reads A again, clears it as a duplicate, and loops to read B.
        while (_nextObject == null && _moreRows) {
            try {
                _moreRows = _resultSet.next();
                if (_moreRows) {
                    _nextObject = constructObject(_resultSet);
                    Object key = ((EJBObject) _nextObject).getPrimaryKey();
                    if (_keySet.contains(key))
                        _nextObject = null;
                    else
                        _keySet.add(key);
                }
            }
            catch (Exception e) {
                // Any failure, including a failed getPrimaryKey, ends the enumeration silently
                // instead of propagating.
                _moreRows = false;
                _nextObject = null;
            }
            if (!_moreRows)
                close();
        }
    }

    public void close() {
        try {
            _resultSet.close();
            _resultSet = null;
        }
        catch (Exception e) {}
        try {
            _preparedStatement.close();
            _preparedStatement = null;
        }
        catch (Exception e) {}
        LiteTransaction.getTransaction().removeFinder(this);
    }
    
    public abstract Object constructObject(ResultSet _resultSet);
    public abstract Object constructObjectFromKey(Object key);
}
