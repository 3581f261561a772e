// Stand-in for the indexing framework's streaming XML writer (the host platform is not available).
package atg.repository.search.indexing;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML to a Writer tag by tag, keeping the stack of open tags. With pretty
 * printing on, each tag starts on its own indented line, and text stays beside its tags.
 */
public class XMLWriter {

  Writer mWriter;
  boolean mPrettyPrint;
  String mXMLVersion = "1.0";
  Deque<String> mOpenTags = new ArrayDeque<String>();
  boolean mInOpenTag;
  boolean mLastWasText;
  boolean mPendingNewline;

  /** @return the writer written to */
  public Writer getWriter() { return mWriter; }
  /** @param pWriter the writer written to */
  public void setWriter(Writer pWriter) { mWriter = pWriter; }
  /** @return true if tags are put on indented lines */
  public boolean isPrettyPrint() { return mPrettyPrint; }
  /** @param pPrettyPrint true to put tags on indented lines */
  public void setPrettyPrint(boolean pPrettyPrint) { mPrettyPrint = pPrettyPrint; }
  /** @return the XML version of the declaration */
  public String getXMLVersion() { return mXMLVersion; }

  /** Writes the XML declaration, standalone. @throws IOException on a write error */
  public void writeXMLDeclaration() throws IOException {
    mWriter.write("<?xml version=\"" + mXMLVersion + "\" encoding=\"UTF-8\" standalone=\"yes\"?>");
  }

  /** Ends the pending line, if any, then writes two spaces per open tag. @throws IOException on a write error */
  protected void writeIndentation() throws IOException {
    StringBuilder sb = new StringBuilder(mPendingNewline ? "\n" : "");
    for (int i = 0; i < mOpenTags.size(); i++) sb.append("  ");
    mWriter.write(sb.toString());
    mPendingNewline = false;
  }

  /** @param pName the tag @throws IOException on a write error @throws XMLWriterException if a tag is half open */
  public void writeOpenTag(String pName) throws IOException, XMLWriterException {
    writeOpenTagOpen(pName);
    writeOpenTagClose();
  }

  /** Starts an open tag, to which attributes may be added. @param pName the tag
   *  @throws IOException on a write error @throws XMLWriterException if a tag is half open */
  public void writeOpenTagOpen(String pName) throws IOException, XMLWriterException {
    if (mInOpenTag) throw new XMLWriterException("Tag " + mOpenTags.peek() + " is not closed");
    if (mPrettyPrint) writeIndentation();
    mWriter.write("<" + pName);
    mOpenTags.push(pName);
    mInOpenTag = true;
    mLastWasText = false;
  }

  /** @param pName the attribute @param pValue its value
   *  @throws IOException on a write error @throws XMLWriterException if no tag is half open */
  public void writeTagAttribute(String pName, String pValue) throws IOException, XMLWriterException {
    if (!mInOpenTag) throw new XMLWriterException("No open tag for attribute " + pName);
    mWriter.write(" " + pName + "=\"" + escape(pValue, true) + "\"");
  }

  /** Ends the open tag. @throws IOException on a write error @throws XMLWriterException if no tag is half open */
  public void writeOpenTagClose() throws IOException, XMLWriterException {
    writeOpenTagClose(false);
  }

  /** @param pEmpty true to write an empty element, which is then closed too
   *  @throws IOException on a write error @throws XMLWriterException if no tag is half open */
  public void writeOpenTagClose(boolean pEmpty) throws IOException, XMLWriterException {
    if (!mInOpenTag) throw new XMLWriterException("No open tag to close");
    mInOpenTag = false;
    if (pEmpty) mOpenTags.pop();
    mWriter.write(pEmpty ? "/>" : ">");
    mPendingNewline = mPrettyPrint;
  }

  /** Closes the innermost open tag. @throws IOException on a write error @throws XMLWriterException if none is open */
  public void writeCloseTag() throws IOException, XMLWriterException {
    if (mInOpenTag) writeOpenTagClose();
    if (mOpenTags.isEmpty()) throw new XMLWriterException("No open tag to close");
    String name = mOpenTags.pop();
    if (mPrettyPrint && !mLastWasText) writeIndentation();
    mWriter.write("</" + name + ">");
    mLastWasText = false;
    mPendingNewline = mPrettyPrint;
  }

  /** @param pText text written as CDATA @throws IOException on a write error @throws XMLWriterException if a tag is half open */
  public void writeCData(String pText) throws IOException, XMLWriterException {
    if (mInOpenTag) writeOpenTagClose();
    mWriter.write("<![CDATA[" + (pText == null ? "" : pText.replace("]]>", "]]]]><![CDATA[>")) + "]]>");
    mLastWasText = true;
    mPendingNewline = false;
  }

  static String escape(String pText, boolean pAttribute) {
    if (pText == null) return "";
    String s = pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return pAttribute ? s.replace("\"", "&quot;") : s;
  }
}
