/*
 * Builds HTML fragments as strings. Each public method joins fixed tag text with attributes from
 * the private attr helper, which writes a name and value with a leading space, or nothing when the
 * value is null, so passing null turns an attribute off. Only encodeString escapes text:
 * getPreFormatted, getHiddenField and getSubmitButton call it, and other arguments are inserted as
 * given. The caller must pair each start method with its end method, since nothing tracks open
 * tags. Shorter overloads forward to a fuller one with fixed defaults.
 */
package com.ibm.etill.ui;

/**
 * Static builders for the HTML the handlers and widgets write.  Every
 * method returns a String; arguments that are null leave the matching
 * attribute out.  Texts are written as given: callers encode them with
 * encodeString where needed.
 */
public class Html {

   // Attribute helper: name="value", or nothing for a null value.
   private static String attr(String name, Object value) {
      // value is an Object, so Integer sizes pass straight in and print through their toString.
      // For example, attr("href", "a.html") gives a leading space plus href="a.html", so calls can
      // be chained right after a tag name.
      return (value == null) ? "" : " " + name + "=\"" + value + "\"";
   }

   // Column span 0 or 1 is left out.
   private static String span(int colspan) {
      // A colspan of 3 gives colspan="3", while 0, 1 and negative values give "", so the default 1
      // from getTableData writes no attribute.
      return (colspan > 1) ? attr("colspan", String.valueOf(colspan)) : "";
   }

   /**
    * Replaces the characters HTML treats specially by entities.
    * Returns null for null.
    */
   public static String encodeString(String s) {
      if (s == null)
         return null;
      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and a single quote becomes
         // &#39;.
         switch (c) {
            case '<':  sb.append("&lt;");   break;
            case '>':  sb.append("&gt;");   break;
            case '&':  sb.append("&amp;");  break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&#39;");  break;
            default:   sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Makes runs of spaces and line ends show in HTML.  Returns null for null.
    */
   public static String convertSpaces(String s) {
      if (s == null)
         return null;
      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // Each space becomes &nbsp;, each \n becomes <br> and each \r is dropped, so a \r\n line
         // end yields one break, not two.
         if (c == ' ')
            sb.append("&nbsp;");
         else if (c == '\n')
            sb.append("<br>");
         else if (c != '\r')
            sb.append(c);
      }
      return sb.toString();
   }

   // page structure

   public static String getStartPage() {
      return "<html>\n";
   }

   public static String getEndPage() {
      return "</html>\n";
   }

   public static String getStartHead() {
      return "<head>\n";
   }

   public static String getEndHead() {
      return "</head>\n";
   }

   public static String getStartBody() {
      return "<body>\n";
   }

   public static String getEndBody() {
      return "</body>\n";
   }

   public static String getTitle(String title) {
      return "<title>" + title + "</title>\n";
   }

   public static String getMetaEquiv(String name, String content) {
      return "<meta" + attr("http-equiv", name) + attr("content", content) + ">\n";
   }

   public static String getStyleSheet(String href) {
      return "<link rel=\"stylesheet\" type=\"text/css\"" + attr("href", href) + ">\n";
   }

   // text

   public static String getParagraph() {
      return "<p>";
   }

   public static String getParagraph(String text) {
      return "<p>" + text + "</p>\n";
   }

   public static String getLineBreak() {
      return "<br>";
   }

   public static String getBold(String text) {
      return "<b>" + text + "</b>";
   }

   public static String getText(String text, String color) {
      return "<font" + attr("color", color) + ">" + text + "</font>";
   }

   public static String getPreFormatted(String text) {
      // Unlike getParagraph and getBold, this method escapes its text, so any markup in it shows
      // as literal characters.
      return "<pre>" + encodeString(text) + "</pre>\n";
   }

   public static String getHeading(String text, int level) {
      // level is not checked: 2 gives <h2>...</h2>, and any other int is written as it is.
      return "<h" + level + ">" + text + "</h" + level + ">\n";
   }

   public static String getHorizontalRule(String width, int size) {
      // size is always written, even 0, while a null width is left out.
      return "<hr" + attr("width", width) + attr("size", String.valueOf(size)) + ">";
   }

   /**
    * Starts a list; type "Ordered" gives a numbered list starting at start.
    */
   public static String getStartList(String type, int start) {
      // Any type other than "Ordered" (case ignored), including null, gives a bulleted list and
      // ignores start. getEndList must get the same type so that the closing tag matches.
      if ("Ordered".equalsIgnoreCase(type))
         return "<ol" + attr("start", String.valueOf(start)) + ">\n";
      return "<ul>\n";
   }

   public static String getListItem(String text) {
      return "<li>" + text + "</li>\n";
   }

   public static String getEndList(String type) {
      return "Ordered".equalsIgnoreCase(type) ? "</ol>\n" : "</ul>\n";
   }

   // links and images

   public static String getAnchor(String name) {
      return "<a" + attr("name", name) + "></a>";
   }

   public static String getTextLink(String text, String uri) {
      return "<a" + attr("href", uri) + ">" + text + "</a>";
   }

   public static String getTextLink(String text, String uri, String color) {
      // The color goes on an inner font tag built by getText, not on the anchor itself.
      return "<a" + attr("href", uri) + ">" + getText(text, color) + "</a>";
   }

   public static String getLink(String text, String uri, String target, String title) {
      // Forwards a null style class, so no class attribute is written.
      return getLink(text, uri, target, title, null);
   }

   public static String getLink(String text, String uri, String target, String title, String styleClass) {
      return "<a" + attr("href", uri) + attr("target", target) + attr("title", title)
             + attr("class", styleClass) + ">" + text + "</a>";
   }

   public static String getImage(String src, String alt) {
      // border="0" is always written; getImage("x.gif", null) gives <img src="x.gif" border="0">.
      return "<img" + attr("src", src) + attr("alt", alt) + " border=\"0\">";
   }

   public static String getImage(String src, String alt, String width, int height) {
      // height is an int and is always written, while width is a String that is left out when
      // null.
      return "<img" + attr("src", src) + attr("alt", alt) + attr("width", width)
             + attr("height", String.valueOf(height)) + " border=\"0\">";
   }

   public static String getImageLink(String src, String uri, String align, String alt, String target) {
      return "<a" + attr("href", uri) + attr("target", target) + "><img" + attr("src", src)
             + attr("align", align) + attr("alt", alt) + " border=\"0\"></a>";
   }

   // tables

   public static String getStartTable(String width) {
      return getStartTable(width, 0, 0, 0);
   }

   public static String getStartTable(String width, int border, int cellSpacing, int cellPadding) {
      return getStartTable(width, border, cellSpacing, cellPadding, null);
   }

   public static String getStartTable(String width, int border, int cellSpacing, int cellPadding, String styleClass) {
      // An empty width is turned into null, so no width="" appears. Border, spacing and padding
      // are always written, so getStartTable(null) gives all three as 0.
      if (width != null && width.equals(""))
         width = null;
      return "<table" + attr("width", width) + attr("border", String.valueOf(border))
             + attr("cellspacing", String.valueOf(cellSpacing)) + attr("cellpadding", String.valueOf(cellPadding))
             + attr("class", styleClass) + ">\n";
   }

   public static String getEndTable() {
      return "</table>\n";
   }

   /**
    * A full-width table that frames an inner (list) table.
    */
   public static String getStartOuterTable() {
      // Opens a table, a row and a cell; getEndOuterTable closes all three in reverse order, so
      // the two calls must be paired.
      return "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"outer\"><tr><td>\n";
   }

   public static String getEndOuterTable() {
      return "</td></tr></table>\n";
   }

   public static String getStartTableRow() {
      return "<tr>";
   }

   public static String getStartTableRow(String align, String valign, String styleClass) {
      return "<tr" + attr("align", align) + attr("valign", valign) + attr("class", styleClass) + ">";
   }

   public static String getEndTableRow() {
      return "</tr>\n";
   }

   public static String getStartTableData(String id, String align, String valign) {
      return "<td" + attr("id", id) + attr("align", align) + attr("valign", valign) + ">";
   }

   public static String getStartTableData(String id, String align, String valign, String width, int colspan) {
      return "<td" + attr("id", id) + attr("align", align) + attr("valign", valign)
             + attr("width", width) + span(colspan) + ">";
   }

   public static String getEndTableData() {
      return "</td>";
   }

   public static String getTableData(String id, String content) {
      return getTableData(id, content, null, null, null, 1, false, null);
   }

   public static String getTableData(String id, String content, String align, String valign) {
      return getTableData(id, content, align, valign, null, 1, false, null);
   }

   public static String getTableData(String id, String content, String align, String valign,
                                     String width, int colspan) {
      return getTableData(id, content, align, valign, width, colspan, false, null);
   }

   public static String getTableData(String id, String content, String align, String valign,
                                     String width, int colspan, boolean noWrap) {
      return getTableData(id, content, align, valign, width, colspan, noWrap, null);
   }

   public static String getTableData(String id, String content, String align, String valign,
                                     String width, int colspan, boolean noWrap, String styleClass) {
      // A null content writes an empty cell, and noWrap adds the bare nowrap attribute.
      return "<td" + attr("id", id) + attr("align", align) + attr("valign", valign) + attr("width", width)
             + span(colspan) + (noWrap ? " nowrap" : "") + attr("class", styleClass) + ">"
             + (content == null ? "" : content) + "</td>";
   }

   public static String getTableHeader(String id, String content, String align, String valign,
                                       String width, int colspan) {
      return getTableHeader(id, content, align, valign, width, colspan, null);
   }

   public static String getTableHeader(String id, String content, String align, String valign,
                                       String width, int colspan, String styleClass) {
      return "<th" + attr("id", id) + attr("align", align) + attr("valign", valign) + attr("width", width)
             + span(colspan) + attr("class", styleClass) + ">" + (content == null ? "" : content) + "</th>";
   }

   // forms

   public static String getStartForm(String action) {
      return "<form method=\"post\" name=\"form\"" + attr("action", action) + ">\n";
   }

   public static String getEndForm() {
      return "</form>\n";
   }

   public static String getHiddenField(String name, String value) {
      // Both name and value are escaped here, and a null value becomes value="" instead of being
      // left out, unlike getTextField, whose value is written as given.
      return "<input type=\"hidden\"" + attr("name", encodeString(name))
             + attr("value", value == null ? "" : encodeString(value)) + ">\n";
   }

   public static String getTextField(String name, Integer size, Integer maxLength, String value) {
      return getInputField("text", name, size, maxLength, value);
   }

   public static String getPasswordField(String name, Integer size, Integer maxLength, String value) {
      return getInputField("password", name, size, maxLength, value);
   }

   // a size or maximum length of 0 or less is left out
   private static String getInputField(String type, String name, Integer size, Integer maxLength, String value) {
      // A size of 20 gives size="20", while null, 0 or a negative size is left out; a null value
      // leaves out the value attribute entirely.
      return "<input" + attr("type", type) + attr("name", name)
             + ((size != null && size.intValue() > 0) ? attr("size", size) : "")
             + ((maxLength != null && maxLength.intValue() > 0) ? attr("maxlength", maxLength) : "")
             + attr("value", value) + ">";
   }

   public static String getSubmitButton(String name, String label) {
      // Only the label is escaped; the name is written as given.
      return "<input type=\"submit\"" + attr("name", name) + attr("value", encodeString(label)) + ">\n";
   }

   /**
    * A checkbox with a label after it.
    */
   public static String getCheckBox(String name, String value, String label, boolean checked) {
      // checked adds the bare checked attribute, and the label follows the tag unescaped, or
      // nothing when it is null.
      return "<input type=\"checkbox\"" + attr("name", name) + attr("value", value)
             + (checked ? " checked" : "") + ">" + (label == null ? "" : label);
   }

   /**
    * A list row checkbox; with onClick it keeps the select-all box in step.
    */
   public static String getCheckBox(String name, boolean checked, boolean onClick) {
      // Row boxes always post the value 1. The selectAll script only toggles boxes whose name
      // starts with cb_, so a row must be named that way to follow the header box.
      return "<input type=\"checkbox\"" + attr("name", name) + " value=\"1\""
             + (checked ? " checked" : "") + (onClick ? " onClick=\"checkAllBox(this);\"" : "") + ">";
   }

   /**
    * The list header checkbox that selects or clears every row.
    */
   public static String getHeaderCheckBox(boolean checked) {
      // The box is named allbox, the name that checkAllBox looks up to clear it when a row is
      // unchecked.
      return "<input type=\"checkbox\" name=\"allbox\" value=\"1\"" + (checked ? " checked" : "")
             + " onClick=\"selectAll(this);\">";
   }

   /**
    * Script for the header checkbox of getHeaderCheckBox and the row boxes of getCheckBox.
    */
   public static String getJavaScriptToSelectAll() {
      // selectAll copies the header state to every cb_ checkbox in the same form. checkAllBox only
      // clears the header box, and never sets it when all rows end up checked.
      return "<script type=\"text/javascript\">\n"
           + "function selectAll(box) {\n"
           + "  var e = box.form.elements;\n"
           + "  for (var i = 0; i < e.length; i++)\n"
           + "    if (e[i].type == 'checkbox' && e[i].name.indexOf('cb_') == 0) e[i].checked = box.checked;\n"
           + "}\n"
           + "function checkAllBox(box) {\n"
           + "  if (!box.checked && box.form.allbox) box.form.allbox.checked = false;\n"
           + "}\n"
           + "</script>\n";
   }

   public static String getRadioButton(String name, String value, String label, boolean checked) {
      return "<input type=\"radio\"" + attr("name", name) + attr("value", value)
             + (checked ? " checked" : "") + ">" + (label == null ? "" : label);
   }

   /**
    * Starts a selection list; a height of 0 or less is left out.
    */
   public static String getStartSelector(String name, Integer height, boolean multiple) {
      // A height of 3 gives size="3"; a null, 0 or negative height is left out, and multiple adds
      // the bare attribute.
      return "<select" + attr("name", name)
             + ((height != null && height.intValue() > 0) ? attr("size", height) : "")
             + (multiple ? " multiple" : "") + ">\n";
   }

   public static String getOption(String value, String label, boolean selected) {
      // A null label gives an empty option text, and the label is not escaped.
      return "<option" + attr("value", value) + (selected ? " selected" : "") + ">"
             + (label == null ? "" : label) + "</option>\n";
   }

   public static String getEndSelector() {
      return "</select>\n";
   }
}
