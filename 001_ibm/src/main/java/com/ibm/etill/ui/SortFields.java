package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The sort order of a list screen, kept in the session per screen.  It
 * starts with the screen's PSPL sort fields (sortOrder, sortDirection); a
 * field the user picks becomes the first key, and picking the first key
 * again reverses its direction.
 */
public class SortFields implements Comparator {

   private Screen screen;
   private String role;
   private Collator collator;

   /** Field IDs, first key first. */
   private Vector fieldIDs = new Vector();
   /** Boolean.TRUE for descending, one per entry of fieldIDs. */
   private Vector descending = new Vector();

   /**
    * Each key's starting direction comes from its PSPL field, and the keys keep the screen's
    * sort-field order.
    */
   public SortFields(Screen screen, String role, Locale collatorLocale) {
      this.screen = screen;
      this.role = role;
      this.collator = Collator.getInstance(collatorLocale);
      Vector fields = screen.getSortFields(role);
      for (int i = 0; i < fields.size(); i++) {
         Field field = (Field) fields.elementAt(i);
         fieldIDs.addElement(field.getFieldID());
         descending.addElement(Boolean.valueOf(field.getSortDirection() == Field.DESCENDING));
      }
   }

   /**
    * Makes the field the first sort key, or reverses it if it is already first.
    */
   public synchronized void addSortField(String fieldID) {
      // A field ID that the screen does not know for this role is ignored, and the order stays as
      // it was.
      Field field = screen.getField(fieldID, role);
      if (field == null) return;
      int pos = fieldIDs.indexOf(fieldID);
      // Picking the first key again only flips its direction. Its position does not change.
      if (pos == 0) {
         descending.setElementAt(Boolean.valueOf(!((Boolean) descending.elementAt(0)).booleanValue()), 0);
         return;
      }
      // A field moved to the front starts in its PSPL direction, not in the direction it had lower
      // in the list.
      Boolean desc = Boolean.valueOf(field.getSortDirection() == Field.DESCENDING);
      // The old entry is removed so each field ID appears only once. Both vectors shift together
      // so they stay parallel.
      if (pos > 0) {
         fieldIDs.removeElementAt(pos);
         descending.removeElementAt(pos);
      }
      fieldIDs.insertElementAt(fieldID, 0);
      descending.insertElementAt(desc, 0);
   }

   /**
    * Sorts a Vector of PSObjects in place.
    */
   public synchronized void sort(Vector objects) {
      // A null list or a list of fewer than two objects is left unchanged.
      if (objects == null || objects.size() < 2) return;
      Collections.sort(objects, this);
   }

   /**
    * The first key that differs decides, and a descending key negates the result. Objects equal on
    * every key return 0, and Collections.sort keeps their existing order.
    */
   public int compare(Object a, Object b) {
      for (int i = 0; i < fieldIDs.size(); i++) {
         String fieldID = (String) fieldIDs.elementAt(i);
         int c = compareValues(((PSObject) a).getPropertyValue(fieldID),
                               ((PSObject) b).getPropertyValue(fieldID));
         if (c != 0)
            return ((Boolean) descending.elementAt(i)).booleanValue() ? -c : c;
      }
      return 0;
   }

   /**
    * Missing values sort first; numbers and dates by value, numeric strings
    * as numbers, other values by the collator.
    */
   private int compareValues(Object a, Object b) {
      // A null value sorts before any value, and two nulls are equal. For example, null vs "x"
      // gives 0 - 1 = -1.
      if (a == null || b == null)
         return (a == null ? 0 : 1) - (b == null ? 0 : 1);
      if (a instanceof Number && b instanceof Number)
         return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      if (a instanceof Date && b instanceof Date)
         return ((Date) a).compareTo((Date) b);
      if (a instanceof Boolean && b instanceof Boolean)
         return (((Boolean) a).booleanValue() ? 1 : 0) - (((Boolean) b).booleanValue() ? 1 : 0);
      // Mixed or other types are compared through their toString values.
      String sa = a.toString();
      String sb = b.toString();
      Double da = parseNumber(sa);
      Double db = parseNumber(sb);
      // Numeric strings compare as numbers, so "9" sorts before "10", although the collator alone
      // would put "10" first.
      if (da != null && db != null)
         return Double.compare(da.doubleValue(), db.doubleValue());
      // A numeric string sorts before a non-numeric one.
      if (da != null || db != null)
         return da != null ? -1 : 1;
      return collator.compare(sa, sb);
   }

   /**
    * Returns null for anything Double.valueOf rejects. It accepts forms such as "1e3" and
    * surrounding blanks.
    */
   private static Double parseNumber(String s) {
      try {
         return Double.valueOf(s);
      } catch (NumberFormatException nfe) {
         return null;
      }
   }
}
