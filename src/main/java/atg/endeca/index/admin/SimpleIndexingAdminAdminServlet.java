package atg.endeca.index.admin;

import atg.core.io.FileUtils;
import atg.core.util.StringUtils;
import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.IndexingException;
import atg.service.scheduler.ScheduledJob;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each of the <em>XXXAdminServlets</em> of the various ATG components is
 * derived from <code>atg.nucleus.ServiceAdminServlet</code>. This serves
 * as a <code>*AdminServlet</code> class for Endeca Indexing.
 * 
 * The SimpleIndexingAdminAdminServlet inherits the basic behavior of
 * the ServiceAdminServlet. On top of that, it supports:
 * 
 *   * starting an indexing job
 * 
 *   * periodically polling for status of an indexing job
 * 
 *   * cancelling an indexing job
 */
public class SimpleIndexingAdminAdminServlet
  extends ServiceAdminServlet
{
  /**
   * Version information
   */
  static public String CLASS_VERSION =   "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/SimpleIndexingAdminAdminServlet.java#3 $$Change: 1174377 $";
  
  //-------------------------------------
  /**
   * <p>
   * The <code>SimpleIndexingAdmin</code> that this servlet is an
   * admin for
   * </p>
   **/
  private SimpleIndexingAdmin mSimpleIndexingAdmin;
  /**
   *  Sets property SimpleIndexingAdmin
   **/
  public void setSimpleIndexingAdmin(SimpleIndexingAdmin pSimpleIndexingAdmin) 
  { mSimpleIndexingAdmin = pSimpleIndexingAdmin; }
  /**
   *  Returns property SimpleIndexingAdmin
   **/
  public SimpleIndexingAdmin getSimpleIndexingAdmin() 
  { return mSimpleIndexingAdmin; }

  private ArrayList<String> mIndexingMessages = new ArrayList<String>();
  /**
   * Retrieve messages about the last indexing job.
   * @beaninfo description: Retrieve messages about the last indexing job
   */
  public List<String> getIndexingMessages() 
  { 
    return mIndexingMessages; 
  }  
  //---------------------------------------------
  /**
   * The indexing job seen on the last status display; messages are
   * cleared when it changes.
   */
  private IndexingJob mCurrentIndexingJob = null;    
  //---------------------------------------------
  /**
   * service
   * @param Object pService the <code>SimpleIndexingAdmin</code> we are administering
   * @param Nucleus pNucleus the Nucleus the servlet will run in
   */
  public SimpleIndexingAdminAdminServlet(Object pService, Nucleus pNucleus) 
  {
    super(pService, pNucleus);
    mSimpleIndexingAdmin = (SimpleIndexingAdmin) pService;
  }
  
  //---------------------------------------------
  /**
   * <p>
   * This method calls the superclass's printAdmin() method, then
   * cancels or starts an indexing job if one of the "cancelAction",
   * "baselineAction" or "partialAction" request parameters is set,
   * and removes a queued job named by "cancelJobId". It then writes
   * the job status, scheduling information and job history.
   * </p>
   **/
  @Override()
  protected void printAdmin(HttpServletRequest pRequest, 
                            HttpServletResponse pResponse, 
                            ServletOutputStream pOut) 
    throws ServletException, IOException 
  {
    super.printAdmin(pRequest, pResponse, pOut);

    SimpleIndexingAdmin admin = getSimpleIndexingAdmin();

    // Cancelling indexing.
    IndexingJob jobToCancel = admin.getIndexingJob();
    if (null != pRequest.getParameter("cancelAction") && null != jobToCancel) {
      jobToCancel.cancel();   
    }

    // Baseline or Partial Indexing.  Reset messages and pause
    // briefly to give the new job time to start before the
    // status is displayed.
    if (null != pRequest.getParameter("baselineAction")) {
      admin.startIndexingJobInBackground(true);
      clearIndexingMessages();
      try { Thread.sleep(1000); } catch (InterruptedException e) { }
    }
    if (null != pRequest.getParameter("partialAction")) {
      admin.startIndexingJobInBackground(false);
      clearIndexingMessages();
      try { Thread.sleep(1000); } catch (InterruptedException e) { }
    }
    
    // Cancelling a queued job.
    JobQueue jobQueue = admin.getJobQueue();
    if (jobQueue instanceof InMemoryJobQueue) {
      String cancelJobId = pRequest.getParameter("cancelJobId");
      if (!StringUtils.isBlank(cancelJobId)) {
        ((InMemoryJobQueue) jobQueue).removeJob(cancelJobId);
      }
    }
    
    // Write out status if we have any.
    printJobStatus(pRequest, pResponse, pOut, false);

    // Write out scheduling info.
    printScheduling(pRequest, pResponse, pOut);

    // Write out job history.
    printJobHistory(pRequest, pResponse, pOut);
  }
  //------------------------------------
  /**
   * Displays historical information about indexing operations.
   * Pagination is supported so that large amounts of history
   * can be navigated.
   */
  protected void printJobHistory(HttpServletRequest pRequest,
                                 HttpServletResponse pResponse,                            
                                 ServletOutputStream pOut)
    throws IOException, ServletException
  {
    String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);
    if (StringUtils.isBlank(pRequest.getParameter("histIdx"))) {
      pOut.println("<P><a href=\"" + strBaseURL + "?histIdx=0\">Indexing History</a>");
      return;
    }
    pOut.println("<h1>Indexing Job History</h1>");
    IndexingStatePersister indexingStatePersister = 
      getSimpleIndexingAdmin().getIndexingStatePersister();
    
    String strIndex = pRequest.getParameter("histIdx");
    int index = 0;
    if (!StringUtils.isBlank(strIndex)) {
      index = Integer.parseInt(strIndex);
    }

    // End of the page of history items to display.
    int indexEnd = index + getSimpleIndexingAdmin().getJobHistoryPageSize();
    RepositoryItem[] items = null;
    try {
      if (indexingStatePersister != null) { 
        items = indexingStatePersister.getIndexingJobHistory(
          getSimpleIndexingAdmin().getAbsoluteName(), index, indexEnd);
      }
      if (items == null || items.length == 0) {
        pOut.println("(no history to display)");
        return;
      }
      
      // Find out how many items we could potentially display
      int countItems = 
        indexingStatePersister.getHistoryItemCountForConfig(
          getSimpleIndexingAdmin().getAbsoluteName());
      if (index == 0 && items.length == countItems) {
        pOut.println("Showing all items, newest items first.");
      } else {
        // We have to put this stuff together piecemeal so that
        // we don't get a trailing "s" on "items" if there is 
        // only one item.
        if (items.length == 1) {
          pOut.print("Showing item " + (index + 1));
        } else {
          pOut.print("Showing items " + (index + 1) + " through " + (index + items.length));
        }
        pOut.print(" of " + countItems + " total items");
        if (items.length == 1) {
          pOut.println(".");
        } else {
          pOut.println(", newest items first.");
        }            
      }
      
      pOut.println("<table border>");
      pOut.println("  <tr>");
      pOut.println("    <th>Server Id</th>");
      pOut.println("    <th>Start Time</th>");
      pOut.println("    <th>End Time</th>");
      pOut.println("    <th>Duration</th>");
      pOut.println("    <th>Status</th>");
      pOut.println("    <th>Success</th>");
      pOut.println("  </tr>");
      
      int rowcount = 1;
      for (RepositoryItem item : items) {
        String tableRowClass = (rowcount++ % 2 == 0) ? "even" : "odd";
        pOut.println("  <tr class=\"" + tableRowClass + "\">");
        pOut.println("    <td>" + item.getPropertyValue("serverId") + "</td>");
        Date dateStart = (Date) item.getPropertyValue("startTime");
        pOut.println("    <td>" + dateStart + "</td>");
        Date dateEnd = (Date) item.getPropertyValue("endTime");
        pOut.println("    <td>" + dateEnd + "</td>");
        if (dateStart != null && dateEnd != null) {
          pOut.println("    <td>" + getDurationString(dateEnd.getTime() - dateStart.getTime()) + "</td>");
        } else {
          pOut.println("    <td>&nbsp;</td>");
        }
        Integer intStatus = (Integer) item.getPropertyValue("status");
        pOut.println("    <td>" + (intStatus == null ? "null" : Status.getStatusForOrdinal(intStatus.intValue())) + "</td>");
        pOut.println("    <td>" + item.getPropertyValue("success") + "</td>");
        pOut.println("  </tr>");
      }
      pOut.println("</table>");
      
      if (index > 0) {
        int prevIndex = Math.max(0, index - getSimpleIndexingAdmin().getJobHistoryPageSize());
        pOut.println("<P><a href=\"" + strBaseURL + "?histIdx=" + prevIndex + "\">Newer Jobs</a>");
      }
      if (countItems > indexEnd) {
        pOut.println(" <a href=\"" + strBaseURL + "?histIdx=" + indexEnd + "\">Older Jobs</a>");
      }
    } catch (IndexingException e) {
      throw new ServletException(e);
    }
  }
  //---------------------------------------------
  /**
   * Displays the status of the current indexing job.
   */
  protected void printJobStatus(HttpServletRequest pRequest,
                                HttpServletResponse pResponse,                             
                                ServletOutputStream pOut,
                                boolean pOnlyStatus)
    throws IOException
  {
    String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);
    if (!pOnlyStatus) {
      pOut.println("<h1>Indexing Job Status</h1>");
      pOut.println("<form action=\"" + strBaseURL + "\" method=\"POST\">");
      pOut.println("<span id=\"statusSpan\">");
    }
    SimpleIndexingAdmin admin = getSimpleIndexingAdmin();
  
    // Everything we need will be stored off of the IndexingJob
    // object.  If there is none, then there is nothing to display.
    IndexingJob job = admin.getIndexingJob();
    
    /*
     * If the job is complete without any records sent, add an 
     * indexing message. This can happen if the initialization of 
     * the indexing output configurations fails, but the job
     * initialization is successful.
     */
    int totalSuccessCount = 0;
    if (job != null) {
      for (IndexingTask task : job.getAllTasks()) {
        if (task.isSupportsStatusCounts() && task.getSuccess() == Boolean.TRUE) {
          totalSuccessCount += task.getSuccessCount();
        }
      }
      
      if (job.getStatus() == Status.COMPLETE && totalSuccessCount == 0) {
        addIndexingMessage("Indexing job complete but 0 records sent");
      }
    }
    
    List<String> messages = getIndexingMessages();
    if (messages != null && messages.size() > 0) {
      pOut.println("<table border>");
      pOut.println("  <tr><th>Indexing Messages</th></tr>");
      int messageRow = 0;
      for (String message : messages) {
        pOut.println("  <tr class=\"" + (messageRow % 2 == 0 ? "even" : "odd") + "\">");
        pOut.println("    <td>" + message + "</td>");
        pOut.println("  </tr>");
        messageRow++;
      }
      pOut.println("</table>");
      pOut.println("<br /><br />");
    }
    
    if (mCurrentIndexingJob != job) {
      mCurrentIndexingJob = job;
      clearIndexingMessages();
    }
    
    if (job == null) {
      // The empty table still carries the actions and the form is still closed below.
      pOut.println("(no defined job to display)");
    } else {
      if (job.isForcedToBaseline()) {
        addIndexingMessage("Forced to baseline");
      }
      
      // Only the start time is really relevant when we
      // first start the job. When it completes, there
      // will be an endTime too.       
      if (job.getStartTime() != 0) {
        pOut.println("Started: " + 
          DateFormat.getDateTimeInstance().format(new Date(job.getStartTime())) + "<br/>");
        if (job.getFinishTime() !=  0) {
          pOut.println("Finished: " + 
            DateFormat.getDateTimeInstance().format(new Date(job.getFinishTime())) + "<br/>");
          
          long lDurationMillis = job.getFinishTime() - job.getStartTime();
          pOut.println("Duration: " + getDurationString(lDurationMillis) + "<p></p>");
        }
      }
    }
    
    // Nested tables
    pOut.println("<table border>");
    pOut.println("  <tr>");
    pOut.println("    <th>Phase</th>");
    pOut.println("    <th>Component</th>");
    pOut.println("    <th>Records Sent</th>");
    pOut.println("    <th>Records Failed</th>");
    pOut.println("    <th>Status</th>");
    pOut.println("  </tr>");
    for (IndexingPhase phaseCur : (job == null ? new ArrayList<IndexingPhase>() : job.getPhases())) {
      pOut.println("  <tr>");
      pOut.print("    <td colspan=3>" + phaseCur.getPhaseName());
      if (phaseCur.getFinishTime() != 0) { 
        pOut.print(" (Duration: " + 
                          getDurationString(phaseCur.getFinishTime() - phaseCur.getStartTime()) + 
                          ")");
      } else if (phaseCur.getStartTime() != 0) {
        pOut.print(" (Started: " + 
                          DateFormat.getDateTimeInstance().format(new Date(phaseCur.getStartTime())) +
                          ")");
      }
      pOut.println("</td>");
      pOut.println("  </tr>");
      int rowcount = 1;
      for (IndexingTask taskCur : phaseCur.getTasks()) {
        String tableRowClass = (rowcount++ % 2 == 0) ? "even" : "odd";
        pOut.println("  <tr class=\"" + tableRowClass + "\">");
        pOut.println("    <td>&nbsp;</td>");
        pOut.println("    <td>" + formatObject(taskCur.getIndexable(), pRequest) + "</td>");
        if (taskCur.isSupportsStatusCounts()) {
          pOut.print("   <td>" + (taskCur.getSuccessCount()) + "</td>");
          pOut.print("   <td>" + (taskCur.getFailureCount()) + "</td>");
        } else {
          pOut.print("   <td>&nbsp;</td>");
          pOut.print("   <td>&nbsp;</td>");
        }
        pOut.print("    <td>" + (taskCur.getStatus().getDisplayName(null)));
        if (taskCur.getStatus() == Status.COMPLETE) {
          if (taskCur.getSuccess() != null) {
            if (Boolean.TRUE.equals(taskCur.getSuccess())){
              pOut.print(" (Succeeded)");
            } else if (taskCur.getIndexable() instanceof EndecaIndexingOutputConfig) {
              EndecaIndexingOutputConfig eioc = (EndecaIndexingOutputConfig) taskCur.getIndexable();
              int max = eioc.getMaxIndexedItems();
              if (max > 0) {
                addIndexingMessage("Results may be limited for " + eioc.getName()
                  + ". MaxIndexedItems is set to " + eioc.getMaxIndexedItems());
                pOut.print(" (Limited)");
              } else {
                pOut.print(" (Failed)");
              }
            } else {
              pOut.print(" (Failed)");
            }
          }
        }
        pOut.println("</td>");
        pOut.println("  </tr>");
      }
    }

    // Actions - This is the first time we have been able to tell if there
    // is a "current" job that is "still running" or otherwise "busy" -- in
    // which case all actions that could start indexing must be disabled.
    pOut.println("  <tr>");
    pOut.println("    <td colspan=4>");
    pOut.println("<b>Actions:</b> ");
    if (admin.isActivelyIndexing()) {
      pOut.println("  <input name=\"cancelAction\" type=\"submit\" value=\"Cancel\"/>");
      pOut.println("</td><td>");
      pOut.println("  <input name=\"refreshAction\" type=\"submit\" value=\"Refresh\"/>");
    } else {
      pOut.println("  <input name=\"baselineAction\" type=\"submit\" value=\"Baseline Index\"/>");
      pOut.println("  <input name=\"partialAction\" type=\"submit\" value=\"Partial Index\"/>");
      pOut.println("</td><td>&nbsp;");
    }
    pOut.println("    </td>");
    pOut.println("</tr>");
    
    pOut.println("</table>");

    // Check if there are queued jobs.
    IndexingJob[] queuedJobs = admin.getJobQueue().getQueuedJobs();
    boolean hasQueuedJobs = queuedJobs != null && queuedJobs.length > 0;
    if (hasQueuedJobs) {

      // Get current job queue from admin.
      InMemoryJobQueue jobQueue = 
        (admin.getJobQueue() instanceof InMemoryJobQueue) 
          ? (InMemoryJobQueue) admin.getJobQueue() 
          : null;
      pOut.println("<h2>Indexing Job Queue Status</h2>");
      if (jobQueue != null) {
        pOut.println("<input type=\"hidden\" id=\"cancelQueuedJobField\" name=\"cancelJobId\" />");
      }
      pOut.println("<table border>");
      pOut.println("  <tr>");
      pOut.println("    <th>#</th>");
      pOut.println("    <th>Owner</th>");
      pOut.println("    <th>Baseline</th>");
      if (jobQueue != null) {
        pOut.println("    <th>Action</th>");
      }
      pOut.println("  </tr>");

      for (int i = 0; i < queuedJobs.length; i++) {
        IndexingJob queuedJob = queuedJobs[i];
        pOut.println("  <tr>");
        pOut.print("    <td>");
        pOut.print(i + 1);
        pOut.println("</td>");
        pOut.print("    <td>");
        pOut.print(queuedJob.getOwnerPath());
        pOut.println("</td>");
        pOut.print("    <td>");
        pOut.print(queuedJob.isBaseline());
        pOut.println("</td>");
        if (jobQueue != null) {
          pOut.print("    <td>");
          pOut.print("<input id=\"" + jobQueue.getJobId(queuedJob) + "\" type=\"button\" value=\"Cancel\" onclick=\"cancelQueuedJob(this.id)\" />");
          pOut.println("</td>");
        }
        pOut.println("  </tr>");
      }

      pOut.println("</table>");
    }
    
    // Add a hidden field indicating whether or not we 
    // are actively indexing. This will used as a handle
    // from the javascript to know if we can turn off the
    // auto-refresh.  If there are queued jobs, we default
    // the flag to true so that the auto-refresh stays on
    // until they get a chance to get through.
    
    pOut.println("<input type=\"hidden\" id=\"activelyIndexing\" name=\"activelyIndexing\" value=\"" + 
                      (admin.isActivelyIndexing() || hasQueuedJobs) + "\" />");

    if (!pOnlyStatus) {
      pOut.println("</span>");
      
      // Reinsert the autoRefresh checkbox.
      boolean bChecked = !StringUtils.isEmpty(pRequest.getParameter("autoRefresh"));
     
      // Normally we would not check for auto-refresh no matter what the previous
      // value is -- it should default to "off".  However, if we "know" the system
      // is running via an indexing job then we auto-flip the refresh default to
      // "on" unless the user specifically turns it off again.
      if (admin.isActivelyIndexing() || hasQueuedJobs) {
        bChecked = true;
      }
       
      pOut.println("<input type=\"hidden\" name=\"submitted\" value=\"true\" />");
      pOut.println("<br/><input type=\"checkbox\" id=\"refreshCheckbox\" " +
              "name=\"autoRefresh\" value=\"Auto Refresh\"" + 
               (!bChecked ? "" : " checked=\"checked\"") + "/> Auto Refresh<p></p>");
  
      // These two spans make it easier for the javascript or AJAX refresh
      // mechanism to replace just the contents as they change.
      pOut.println("<span id=\"refreshSpan\">");
      pOut.println("</span>");
      pOut.println("<span id=\"errorSpan\">");
      pOut.println("</span>");
      pOut.println("</form>");
    }
  }
  //------------------------------------
  /**
   * Display scheduling information, if applicable
   */
  protected void printScheduling(HttpServletRequest pRequest,
                                 HttpServletResponse pResponse,                            
                                 ServletOutputStream pOut)
    throws IOException
  {
    SimpleIndexingAdmin admin = getSimpleIndexingAdmin();
    if (admin.getPartialScheduledJob() != null ||
      admin.getBaselineScheduledJob() != null) {
      pOut.println("<h1>Scheduled Jobs</h2>");
  
      if (admin.getPartialScheduledJob() != null) {
        pOut.println("<b>" + "Partial Indexing Schedule" + "</b><br/>");
        printScheduledJob(pRequest,
                          pResponse,
                          pOut,
                          admin.getPartialScheduledJob());
        pOut.println("<p></p>");
      }
      if (admin.getBaselineScheduledJob() != null) {
        pOut.println("<b>" + "Baseline Indexing Schedule" + "</b><br/>");
        printScheduledJob(pRequest,
                          pResponse,
                          pOut,
                          admin.getBaselineScheduledJob());
        pOut.println("<p></p>");
      }
    }
  }
  //------------------------------------
  /**
   * Print status for a particular scheduled job.
   */
  protected void printScheduledJob(HttpServletRequest pRequest,
                                   HttpServletResponse pResponse,                            
                                   ServletOutputStream pOut,
                                   ScheduledJob pScheduledJob)
    throws IOException
  {
    // Write out schedule info.
    pOut.println("Schedule: " + pScheduledJob.getSchedule() + "<br/>");
    pOut.println("Next scheduled time: " + 
                      getDateTimeString(pResponse, pScheduledJob.getNextJobTime()) + "<br/>");
  }
  //---------------------------------------------
  /**
   * Formats a duration represented in milliseconds for human consumption.
   */
  
  protected String getDurationString(long pMillis)
  {
    long secs = pMillis / 1000;
    long lHours = (secs / 3600);
    long lMinutes = (secs % 3600) / 60;
    long lSeconds = secs % 60;
    return String.format("%d:%02d:%02d",lHours,lMinutes,lSeconds);      
  }
  //---------------------------------------------
  /**
   * Formats a time (in milliseconds) for human consumption.
   */
  protected String getDateTimeString(HttpServletResponse pResponse, long pMillis)
  {
    Locale locale = pResponse.getLocale();
    if (locale == null)
      locale = Locale.getDefault();
    DateFormat formatter =
      DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
    return formatter.format(new Date(pMillis));
  }
  //------------------------------------
  /**
   * Get a resource, like an HTML fragment stored on the classpath,
   * as a String.
   * 
   * @param pResourceName the name of the resource
   * @return the String contents of the resource
   * @throws IOException
   */
  protected String getResourceAsString(String pResourceName)
    throws IOException
  {
    InputStream istrm = 
      this.getClass().getClassLoader().getResourceAsStream(pResourceName);
    if (istrm == null) {
      throw new IOException("Unable to find boilerplate at " + pResourceName +
                            " in classpath");
    }
    
    try {
      return FileUtils.readInputString(istrm, "utf-8");
    } finally {
      istrm.close();
    }
  }
  //------------------------------------
  /**
   * Get the JavaScript resource that implements the piece
   * of JavaScript that controls auto refresh.
   * 
   * @return the JavaScript code as a String
   * @throws IOException
   */
  protected String getJavaScript()
    throws IOException
  {
    return getResourceAsString("atg/endeca/index/admin/indexing.js");
  }
  //---------------------------------------------
  /**
   * Begin automatically servicing the requests from the Administrator
   */
  @Override
  public void service(HttpServletRequest pRequest,
                      HttpServletResponse pResponse) 
    throws ServletException, IOException 
  {
    // See if we need to render pure JavaScript source, or if
    // we are just getting back status.
    String strRenderJavaScript = pRequest.getParameter("renderJs");
    if ("true".equals(strRenderJavaScript)) {
      String strJavaScript = getJavaScript();
      pResponse.setContentType("application/javascript");
      pResponse.getWriter().write(strJavaScript);
      pResponse.getWriter().flush();
      return;
    }

    String strRenderStatus = pRequest.getParameter("renderStatus");
    if ("true".equals(strRenderStatus)) {
      printJobStatus(pRequest, pResponse, pResponse.getOutputStream(), true);
      return;
    }

    super.service(pRequest, pResponse);
  }
  //---------------------------------------------
  /**
   * Allows the ascendant servlet classes to add their own styles to the
   * style section of the page.  We must override it to add scripting
   * for auto-refresh.
   * 
   * @param pRequest
   * @param pResponse
   * @param pOut
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void insertStyle(HttpServletRequest pRequest, 
                             HttpServletResponse pResponse, 
                             ServletOutputStream pOut) 
    throws ServletException, IOException 
  {
    super.insertStyle(pRequest, pResponse, pOut);
      
    // Here we add the javascript in two parts.  The first part is the
    // "preamble" which are the default functions, which are found in
    // a separate JavaScript resource.

    // We assume that we can always ask for pathinfo.
    String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);

    // Render source JavaScript.
    pOut.println("<script type=\"text/javascript\" src=\"" + 
                 pResponse.encodeURL(strBaseURL + "?renderJs=true") + "\"></script>");

    // The second part is variable in nature -- at this time it is simply passing
    // in variables to the javascript functions we just emitted. 

    StringBuilder strbufArgs = new StringBuilder();
    strbufArgs.append("\"");
    strbufArgs.append(pResponse.encodeURL(strBaseURL + "?renderStatus=true"));
    strbufArgs.append("\", ");
    strbufArgs.append("\"statusSpan\", ");
    strbufArgs.append("\"refreshSpan\", ");
    strbufArgs.append("\"refreshCheckbox\", ");
    strbufArgs.append("afterUpdate, ");
    strbufArgs.append("" + getSimpleIndexingAdmin().getAdminAutoRefreshSeconds());

    // Let's hook up the refresh checkbox to start and stop
    // the JavaScript auto refresh.
    pOut.println("<script language=\"JavaScript\">");
    pOut.println("<!--");
    pOut.println("var refreshClicked = false;");
    pOut.println("var startedOnce = false;");
    
    // This function is what we invoke to start, stop, or change the
    // state of auto-refresh.
    pOut.println("function onRefreshClick(e) {"); 
    pOut.println("  refreshClicked = true;");
    pOut.println("  if (eventTrigger(e).checked) {");
    pOut.println("    if (startedOnce) {");
    pOut.println("      startRefreshTimer();"); // cancel and restart existing timer.
    pOut.println("    }");
    pOut.println("    else {");
    pOut.println("      localStartCountDown();"); // create a new timer
    pOut.println("    }");
    pOut.println("  }");
    pOut.println("  else {");
    pOut.println("    stopRefreshTimer();"); // just stop any existing timer.
    pOut.println("  }");
    pOut.println("}");
    pOut.println("");

    pOut.println("function afterUpdate() {");
    pOut.println("  if (!refreshClicked) {");
    pOut.println("    var elemActively = document.getElementById(\"activelyIndexing\")");
    // Since we are auto-refreshing and the hidden field indicates that 
    // no indexing is going on, we can go ahead and turn off the 
    // auto refresh.
    pOut.println("    if (elemActively && (\"false\" == elemActively.value)) {");
    pOut.println("      document.getElementById(\"refreshCheckbox\").checked = false;");
    pOut.println("    }");
    pOut.println("  }");
    pOut.println("}");

    if (getSimpleIndexingAdmin().getJobQueue() instanceof InMemoryJobQueue) {
      pOut.println("");
      pOut.println("function cancelQueuedJob(id) {");
      pOut.println("  var b = document.getElementById('cancelQueuedJobField');");
      pOut.println("  b.value = id;");
      pOut.println("  b.form.submit();");
      pOut.println("}");
    }

    pOut.println("");
    pOut.println("var localOnLoad = function() {");

    // If the page had refreshed, then we would of had to set the
    // "autoRefresh" parameter value in order for the state of
    // the checkbox to be correctly reflected.
    pOut.println("  var refreshChBox = document.getElementById(\"refreshCheckbox\"); ");
    pOut.println("  if (refreshChBox) {");
    pOut.println("    refreshChBox.onclick = onRefreshClick;"); // instantaneously set type of refresh

    pOut.println("  }");

    if (null != pRequest.getParameter("baselineAction") ||
        null != pRequest.getParameter("partialAction") || 
        getSimpleIndexingAdmin().isActivelyIndexing()) {

      pOut.println("  localStartCountDown(" + strbufArgs.toString() + ");");
    }

    pOut.println("}");
    pOut.println("var localStartCountDown = function() {");
    pOut.println("  startCountDown(" + strbufArgs.toString() + ");"); // create a new timer
    pOut.println("  startedOnce = true;");
    pOut.println("};");
    pOut.println("window.onload = localOnLoad;");
    pOut.println("// -->");
    pOut.println("</script>");
  }
  //---------------------------------------------
  /**
   * Set the indexing message on the admin page
   */
  protected void addIndexingMessage(String pMessage) 
  {
    if (!mIndexingMessages.contains(pMessage)) {
      mIndexingMessages.add(pMessage); 
    }
  }
  //---------------------------------------------
  /**
   * Clear the indexing messages on the admin page
   */
  protected void clearIndexingMessages() 
  {
    mIndexingMessages = new ArrayList<String>(); 
  } 
}
