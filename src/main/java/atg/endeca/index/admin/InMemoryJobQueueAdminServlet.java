/*
 * Renders the admin page of an InMemoryJobQueue and lets a user cancel queued jobs. Each request
 * first removes the job named by the cancelJobId parameter, if any, then prints a table of the
 * jobs still queued. Each row's Cancel button carries its job id, and the script added by
 * insertStyle copies that id into a hidden form field and posts the form back to this page, so the
 * next printAdmin call removes that job.
 */
package atg.endeca.index.admin;

import atg.core.util.StringUtils;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to administer InMemoryJobQueue
 * 
 */
public class InMemoryJobQueueAdminServlet 
extends ServiceAdminServlet
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/InMemoryJobQueueAdminServlet.java#3 $$Change: 1174377 $"; //$NON-NLS-1$

  private InMemoryJobQueue mInMemoryJobQueue;

  /**
   * Sets InMemoryJobQueue instance to be managed by this servlet.
   * 
   * @param pInMemoryJobQueue InMemoryJobQueue instance.
   */
  public void setInMemoryJobQueue(InMemoryJobQueue pInMemoryJobQueue) {
    mInMemoryJobQueue = pInMemoryJobQueue;
  }

  /**
   * Gets InMemoryJobQueue instance managed by this servlet.
   * 
   * @return indexing InMemoryJobQueue
   */
  public InMemoryJobQueue getInMemoryJobQueue() {
    return mInMemoryJobQueue;
  }

  /**
   * Constructor.
   * 
   * @param pService - Service instance managed by this servlet.
   * @param pNucleus - Configured Nucleus
   */
  public InMemoryJobQueueAdminServlet( Object pService, Nucleus pNucleus )
  {
    super(pService, pNucleus);
    // The constructor requires the managed service to be an InMemoryJobQueue; any other type fails
    // here with a ClassCastException.
    mInMemoryJobQueue = (InMemoryJobQueue)pService;
  }

  @Override
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse,
                            ServletOutputStream pOut) throws ServletException, IOException 
  {
    super.printAdmin(pRequest, pResponse, pOut);

    InMemoryJobQueue queue = getInMemoryJobQueue();

    String cancelJobId = pRequest.getParameter("cancelJobId"); //$NON-NLS-1$
    // A plain page load has no parameter and removes nothing. An id that no longer matches a
    // queued job, for example one already processed, is ignored by removeJob.
    if (!StringUtils.isBlank(cancelJobId)) {
      queue.vlogDebug("Manually removing job from queue by user: {0}", cancelJobId);//$NON-NLS-1$
      queue.removeJob(cancelJobId);
    }

    // Removal comes before printing, so the table already shows the queue without the cancelled
    // job.
    printQueueStatus(pRequest,pResponse,pOut);
  }

  protected void printQueueStatus(HttpServletRequest pRequest,
                                  HttpServletResponse pResponse,
                                  ServletOutputStream pOut) throws IOException
  {
    // The form posts back to this same service page, so the submitted id reaches printAdmin.
    String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);
    pOut.println("<h1>Indexing Job Queue Status</h1>"); //$NON-NLS-1$
    
    pOut.println("<form action=\"" + strBaseURL + "\" method=\"POST\">"); //$NON-NLS-1$ //$NON-NLS-2$
    // Its name matches the parameter read in printAdmin; it stays empty until cancelQueuedJob
    // fills it.
    pOut.println("<input type=\"hidden\" id=\"cancelQueuedJobField\" name=\"cancelJobId\" />"); //$NON-NLS-1$

    InMemoryJobQueue queue = getInMemoryJobQueue();
    // A copy of the queue, listed head first, so priority jobs appear at the top.
    IndexingJob[] queuedJobs = queue.getQueuedJobs();
    pOut.println("<table border>"); //$NON-NLS-1$
    pOut.println("  <tr>"); //$NON-NLS-1$
    pOut.println("    <th>#</th>"); //$NON-NLS-1$
    pOut.println("    <th>Owner</th>"); //$NON-NLS-1$
    pOut.println("    <th>Baseline</th>"); //$NON-NLS-1$
    pOut.println("    <th>Action</th>"); //$NON-NLS-1$
    pOut.println("  </tr>"); //$NON-NLS-1$
    // An empty queue gets one row spanning all four columns.
    if(queuedJobs.length == 0)
    {
      pOut.println("  <tr>"); //$NON-NLS-1$
      pOut.println("    <td colspan='4'>(no queued job to display)</td>"); //$NON-NLS-1$
      pOut.println("  </tr>"); //$NON-NLS-1$
    }
    for(int i=0; i<queuedJobs.length; ++i)
    {
      IndexingJob queuedJob = queuedJobs[i];
      pOut.println("  <tr>"); //$NON-NLS-1$

      pOut.print("    <td>"); //$NON-NLS-1$
      // Positions start at 1, so the head of the queue shows as 1.
      pOut.print(i+1);
      pOut.println("</td>"); //$NON-NLS-1$
      pOut.print("    <td>"); //$NON-NLS-1$
      pOut.print(queuedJob.getOwnerPath());
      pOut.println("</td>"); //$NON-NLS-1$

      pOut.print("    <td>"); //$NON-NLS-1$
      pOut.print(queuedJob.isBaseline());
      pOut.println("</td>"); //$NON-NLS-1$

      pOut.print("    <td>"); //$NON-NLS-1$
      // The button id is the job id, the owner path plus ",baseline" or ",partial". The queue
      // keeps ids unique, so one id names one row.
      pOut.print("<input id=\"" + queue.getJobId(queuedJob) + "\" type=\"button\" value=\"Cancel\" onclick=\"cancelQueuedJob(this.id)\" />"); //$NON-NLS-1$
      pOut.println("</td>"); //$NON-NLS-1$
      
      pOut.println("  </tr>"); //$NON-NLS-1$
    }
    pOut.println("</table>"); //$NON-NLS-1$
    
    pOut.println("</form>"); //$NON-NLS-1$
  }

  protected void insertStyle(HttpServletRequest pRequest,
                             HttpServletResponse pResponse,
                             ServletOutputStream pOut)
    throws ServletException, IOException
  {
    super.insertStyle(pRequest, pResponse, pOut);
    // Add java script
    pOut.println ("<script language=\"JavaScript\">"); //$NON-NLS-1$
    pOut.println ("<!--"); //$NON-NLS-1$
    // Copies the clicked button's id into the hidden field and submits the form that holds it.
    pOut.println ("function cancelQueuedJob(id) {");//$NON-NLS-1$
    pOut.println ("  var b = document.getElementById('cancelQueuedJobField');");//$NON-NLS-1$
    pOut.println ("  b.value = id;");//$NON-NLS-1$
    pOut.println ("  b.form.submit();");//$NON-NLS-1$
    pOut.println ("}");//$NON-NLS-1$
    pOut.println ("// -->"); //$NON-NLS-1$
    pOut.println ("</script>"); //$NON-NLS-1$
  }

}
