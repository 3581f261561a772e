package atg.endeca.index;

import atg.endeca.index.record.Record;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.OutputDocumentContent;
import atg.repository.search.indexing.XMLWriterException;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.SecurityConstraints;

import java.io.IOException;
import java.io.Writer;

public class RecordStoreOutputDocumentContent extends OutputDocumentContent
{
    
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordStoreOutputDocumentContent.java#3 $$Change: 1174377 $";

    /** The record object that collects the written property values. */
    Record mRecord = new Record();
    public Record getRecord() { return mRecord; }

    /**
     * Create the XML writer, a {@link RecordStoreESXMLWriter} that also fills the record.
     */
    protected LocaleAwareESXMLWriter createESXMLWriter() { return new RecordStoreESXMLWriter(); }

    /**
     * Writes the document as a RECORD element, or in the ATG search XML format if the
     * output config asks for it.
     */
    public void writeContent(Writer pWriter, Context pContext) throws IOException, XMLWriterException {
        EndecaIndexingOutputConfig eioc = null;
        // Any other config type leaves the writer at its default, the ATG search format, inside
        // the RECORD tag.
        if (pContext.getIndexingOutputConfig() instanceof EndecaIndexingOutputConfig)
            eioc = (EndecaIndexingOutputConfig) pContext.getIndexingOutputConfig();

        LocaleAwareESXMLWriter xw = createESXMLWriter();
        if (eioc != null) {
            if (eioc.isUseAtgSearchXmlFormat()) {
                // if required, generate an ordinary XML buffer
                super.writeContent(pWriter, pContext);
              // The ATG format bypasses both the RECORD element and the record filling done by
              // this writer.
              return;
            } else if (xw instanceof RecordStoreESXMLWriter) {
                ((RecordStoreESXMLWriter) xw).setUseAtgSearchXmlFormat(eioc.isUseAtgSearchXmlFormat());
                // XML is suppressed only when it isn't required, a loader exists, documents aren't
                // echoed to stdout, and the session submits records. The record is still filled.
                if (!eioc.isAlwaysGenerateXml())
                    if (pContext.getLoader() != null
                        && !pContext.getLoader().isEchoDocumentsToStdout()
                        && pContext.getDocumentSubmitterSession() instanceof RecordSubmitterSession)
                    {
                        ((RecordStoreESXMLWriter) xw).setSuppressAllXmlOutput(true);
                    }
            }
        }

        // Extra elements we need to consider for the Endeca ETL format.
        xw.setWriter(pWriter);
        xw.setPrettyPrint(isPrettyPrint());
        // The RECORD tag is written even when property output is suppressed.
        xw.writeOpenTag("RECORD");

        // output the meta properties
        writeMetaProperties(xw, pContext);

        // output the text propertes
        writeTextProperties(xw, pContext);

        // look for locale-specific properties not written yet
        if (xw.getDelayedLocales().size() > 0) for (int i = 0; i < xw.getDelayedLocales().size(); ++i) {
            // Any locale still delayed after both passes aborts with an XMLWriterException.
            throw new XMLWriterException("Delayed locales not handled.");
        }

        // close the RECORD tag
        xw.writeCloseTag();
    }

    /**
     * Inner class so that every written value also goes into the outer document's record.
     */
    public class RecordStoreESXMLWriter extends LocaleAwareESXMLWriter {
        
        private boolean mSuppressAllXmlOutput;
        private boolean mUseAtgSearchXmlFormat = true;
        
        public RecordStoreESXMLWriter() {
            super(RecordStoreOutputDocumentContent.this);
        }
        
        public void setSuppressAllXmlOutput(boolean pSuppressAllXmlOutput) {
            mSuppressAllXmlOutput = pSuppressAllXmlOutput;
        }
        public boolean isSuppressAllXmlOutput() { return mSuppressAllXmlOutput; }
        public void setUseAtgSearchXmlFormat(boolean pUseAtgSearchXmlFormat) {
            mUseAtgSearchXmlFormat = pUseAtgSearchXmlFormat;
        }
        public boolean isUseAtgSearchXmlFormat() { return mUseAtgSearchXmlFormat; }
        
        /** Writes the body in the ATG search XML format, or a placeholder if XML output is suppressed. */
        public void writeBody() throws XMLWriterException, IOException {
            if (isUseAtgSearchXmlFormat())
                super.writeBody();
            else if (isSuppressAllXmlOutput()) writeCData("XML output not generated.");
        }

        /** Writes the body for a language only in the ATG search XML format. */
        public void writeBody(String pLanguage) throws XMLWriterException, IOException {
            // Outside the ATG format, per-language bodies are not written.
            if (isUseAtgSearchXmlFormat())
                super.writeBody(pLanguage);
        }


        /** Writes {@code <PROP NAME="..."><PVAL>blah blah</PVAL></PROP>} */
        public void writeMetaProperty(OutputProperty pMetaProperty, String pPropertyValue,
        SecurityConstraints pSecurityConstraints, String pScheme) throws IOException, XMLWriterException
        {
            if (isUseAtgSearchXmlFormat())
                super.writeMetaProperty(pMetaProperty, pPropertyValue, pSecurityConstraints, pScheme);
            else if (!isSuppressAllXmlOutput()) {
                writeOpenTagOpen("PROP");
                writeTagAttribute("NAME", pMetaProperty.getOutputName());
                writeOpenTagClose();
                writePval(pPropertyValue);
                writeCloseTag();
            }
            // The value reaches the record whatever the XML format or suppression.
            getRecord().addPropertyValue(pMetaProperty.getOutputName(), pPropertyValue);
            return;
        }
        protected void writePval(String pValue) throws XMLWriterException, IOException {
            writeOpenTag("PVAL");
            writeCData(pValue);
            writeCloseTag();
        }

        /** Writes a text property to the XML file as {@code <PROP><PVAL>body</PVAL></PROP>}. */
        public void writeTextProperty(OutputProperty pTextProperty, String pCData,
        SecurityConstraints pSecurityConstraints)
        throws XMLWriterException, IOException {
            if (isUseAtgSearchXmlFormat())
                super.writeTextProperty(pTextProperty, pCData, pSecurityConstraints);
            else if (!isSuppressAllXmlOutput()) {
                writeOpenTagOpen("PROP");
                writeTagAttribute("NAME", pTextProperty.getOutputName());
                writeOpenTagClose();
                writePval(pCData);
                writeCloseTag();
            }
            // As with meta properties, the record is filled even when XML output is suppressed.
            getRecord().addPropertyValue(pTextProperty.getOutputName(), pCData);
        }
    }


}
