/*
 * Post-processes the response list built for a request. When the launcher has deep analyzation on,
 * it drains the launcher's additional responses and merges them into the list: data provider
 * change notices become fetch responses that replace older fetches for the same provider, and
 * notices with nothing to send or no visible content are dropped. It then reorders the list so
 * fetch and meta data responses follow all other responses, and close responses for frames,
 * screens and contents come first. isContentAvailable decides whether a data provider has a
 * subscriber or content to receive changes.
 */
package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.CloseContentResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.CloseFrameResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.CloseScreenResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.DataProviderChangedResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.FetchResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.MetaDataResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;

/**
 * The Class PostCommandAnalyzer.
 */
public class PostCommandAnalyzer extends AbstractAnalyzer
{
    
    /**
     * Instantiates a new post command analyzer.
     *
     * @param pResource the resource
     * @param pRequest the request
     */
    protected PostCommandAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
    {
        super(pResource, pRequest);
    }

    /**
     * @see com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer#analyze(java.util.List)
     */
    @Override
    public void analyze(List<ApplicationResponse> pResponse) throws Throwable
    {
        // Delegates with a null command, which the two-argument form accepts because it never
        // reads the command.
        analyze(null, pResponse);
    }

    /**
     * Analyzes the result of updateUI. All created or modified {@link ApplicationResponse} can be
     * accessed and filtered.
     * 
     * @param pCommand the command
     * @param pResponse the list of created {@link ApplicationResponse}. This list can be changed by
     *            removing, modifying or adding new {@link ApplicationResponse} objects into this
     *            list.
     * @throws Throwable Any exception during analyzation.
     */
    public void analyze(AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
    {
        MobileLauncher launcher = getLauncher();
        
        // Without deep analyzation the list is left exactly as the command produced it.
        if (launcher.isDeepAnalyzation())
        {
            //Test if any additional response are created
            List<ApplicationResponse> list = launcher.resetAdditionalResponses();
            
            // A null list means there is nothing to merge, and the two reordering passes below are
            // skipped as well.
            if (list != null)
            {
                DataProviderChangedResponse dpcr;
                ApplicationResponse         respAdditional;
                IDataRow                    row;
                List<FetchResponse>         liFetch;
                FetchResponse               fres;
                int                         iMaxRecords;
                int                         iToRow;
                boolean                     bIgnore;
                ApplicationResponse         respTemp;
                
                // Each additional response is handled once; anything that is not a data provider
                // change is appended unchanged at the end.
                for (int i = 0, cnt = list.size(); i < cnt; i++)
                {
                    respAdditional = list.get(i);
                    
                    if (respAdditional instanceof DataProviderChangedResponse)
                    {
                        dpcr = (DataProviderChangedResponse)respAdditional;
                        
                        // A change notice with exactly two entries carries nothing beyond its
                        // basic fields, so it is dropped with a debug message.
                        if (dpcr.size() != 2)
                        {
                            // Changes for providers that nothing shows are not sent; see
                            // isContentAvailable.
                            if (isContentAvailable(launcher, dpcr.getDataProvider()))
                            {
                                // Reload with data: the notice is turned into fetch responses that
                                // replace what the client holds.
                                if (dpcr.isReloadSet() && dpcr.isSendData())
                                {
                                    // A negative reload refetches from row 0 instead of making a
                                    // single fetch.
                                    if (dpcr.getReload() < 0)
                                    {
                                        row = launcher.getDataRowByName(dpcr.getDataProvider());
                                        // -2 stays as the end row when the provider is not a data
                                        // book or its row count is not positive.
                                        iToRow = -2;
                                        
                                        if (row instanceof IDataBook)
                                        {
                                            iMaxRecords = Util.getRowCount(launcher, row, 0);
                                            
                                            if (iMaxRecords > 0)
                                            {
                                                // Rounds up to the end of the page that holds the
                                                // selected row, so the selection is included: with
                                                // selected row 25 and 10 rows per page, 25/10+1 = 3
                                                // pages, giving 30.
                                                iToRow = (((IDataBook)row).getSelectedRow() / iMaxRecords + 1) * iMaxRecords;
                                            }
                                        }
                                        
                                        // Creates fetch responses from row 0 up to iToRow; a list
                                        // comes back, so there can be more than one fetch.
                                        liFetch = DataAccessUtil.createFetchResponse(launcher, 
                                                                                     dpcr.getDataProvider(), null, null, null, 0, iToRow);
                                        
                                        for (int j = 0, cntj = liFetch.size(); j < cntj; j++)
                                        {
                                            // Marks each fetch so the client drops its old rows
                                            // before taking the new ones.
                                            liFetch.get(j).setClear(true);
                                        }
                                    }
                                    else
                                    {
                                        // Non-negative reload: a single fetch response for the
                                        // provider.
                                        liFetch = new ArrayUtil<FetchResponse>();
                                        liFetch.add(DataAccessUtil.createFetchResponse(getLauncher(), dpcr.getDataProvider(), null, null));
                                    }
                                    
                                    // Iterates backwards so removing index j never shifts entries
                                    // still to be visited; any earlier fetch for a provider being
                                    // refetched is dropped so only the new data arrives.
                                    for (int j = pResponse.size() - 1; j >= 0; j--)
                                    {
                                        respTemp = pResponse.get(j);
                                        
                                        if (respTemp instanceof FetchResponse)
                                        {
                                            fres = (FetchResponse)respTemp;
                                            
                                            for (int k = 0, ck = liFetch.size(); k < ck; k++)
                                            {
                                                if (fres.getDataProvider().equals(liFetch.get(k).getDataProvider()))
                                                {
                                                    pResponse.remove(j);
                                                    
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    
                                    //if there are meta data changes inside, send them first!
                                    if (dpcr.hasMetaDataChanges())
                                    {
                                        // The notice is queued only for its meta data changes,
                                        // with its reload value cleared because the fetches that
                                        // follow supply the data; it goes in ahead of them so the
                                        // client gets the new structure first.
                                        dpcr.clearReload();
                                        pResponse.add(dpcr);
                                    }
                                    
                                    // Fetches go after the notice, and the reordering pass below
                                    // keeps that relative order.
                                    pResponse.addAll(liFetch); 
                                }
                                else 
                                {
                                    // No reload: the notice only reports selection or meta data.
                                    if (!dpcr.isReloadSet())
                                    {
                                        // Becomes true when a fetch already in the list reports
                                        // the same selected row and column for this provider,
                                        // which makes the notice redundant.
                                        bIgnore = false;
                                        
                                        //Check if there are already a fetch for this dataprovider
                                        for (int j = pResponse.size() - 1; j >= 0 && !bIgnore; j--)
                                        {
                                            respTemp = pResponse.get(j);
                                            
                                            if (respTemp instanceof FetchResponse)
                                            {
                                                fres = (FetchResponse)respTemp;
                                                
                                                if (fres.getDataProvider().equals(dpcr.getDataProvider()))
                                                {
                                                    //Handle select
                                                    if (fres.getSelectedRow() == dpcr.getSelectedRow() &&
                                                        CommonUtil.equals(fres.getSelectedColumnName(), dpcr.getSelectedColumnName()))
                                                    {
                                                        bIgnore = true;
                                                    }
                                                }
                                            }
                                        }
                                        
                                        // A redundant notice is still sent when it carries meta
                                        // data changes.
                                        if (!bIgnore || dpcr.hasMetaDataChanges())
                                        {
                                            pResponse.add(respAdditional);
                                        }
                                    }
                                    else
                                    {
                                        // Reload set but no data requested.
                                        row = launcher.getDataRowByName(dpcr.getDataProvider());
                                        
                                        // For anything that is not a data book, the data is
                                        // fetched right away from row 0 with end row -2, the
                                        // fetches are marked to clear, and older fetches for the
                                        // provider are replaced, just as for a negative reload.
                                        if (!(row instanceof IDataBook))
                                        {
                                            liFetch = DataAccessUtil.createFetchResponse(launcher, 
                                                    dpcr.getDataProvider(), null, null, null, 0, -2);

                                            for (int j = 0, cntj = liFetch.size(); j < cntj; j++)
                                            {
                                                liFetch.get(j).setClear(true);
                                            }

                                            for (int j = pResponse.size() - 1; j >= 0; j--)
                                            {
                                                respTemp = pResponse.get(j);

                                                if (respTemp instanceof FetchResponse)
                                                {
                                                    fres = (FetchResponse)respTemp;

                                                    for (int k = 0, ck = liFetch.size(); k < ck; k++)
                                                    {
                                                        if (fres.getDataProvider().equals(liFetch.get(k).getDataProvider()))
                                                        {
                                                            pResponse.remove(j);

                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            //if there are meta data changes inside, send them first!
                                            if (dpcr.hasMetaDataChanges())
                                            {
                                                dpcr.clearReload();
                                                pResponse.add(dpcr);
                                            }

                                            pResponse.addAll(liFetch); 
                                        }
                                        else
                                        {
                                            // Data books get the notice as it is.
                                            pResponse.add(respAdditional);                                        
                                        }
                                    }
                                }
                            }
                            else
                            {
                                debug("Don't send dataProviderChanged for '", dpcr.getDataProvider(), "' because content is not available!");
                            }
                        }
                        else
                        {
                            debug("Don't send dataProviderChanged for '", dpcr.getDataProvider(), "' because it has no additional information!");
                        }
                    }
                    else
                    {
                        // Other response types pass through unchanged.
                        pResponse.add(respAdditional);
                    }
                }
                
                // iLastPos holds the index of the last response that is neither fetch nor meta
                // data; bPosSet turns true once the backward scan finds it.
                boolean bPosSet = false;
                int     iLastPos = -1;
                
                //Move fetch and meta data responses in front of the last other response
                for (int i = pResponse.size() - 1; i >= 0; i--)
                {
                    respTemp = pResponse.get(i);
                    
                    if ((respTemp instanceof FetchResponse) || (respTemp instanceof MetaDataResponse))
                    {
                        // Fetch or meta data responses behind the last other response stay where
                        // they are; earlier ones are moved behind it.
                        if (bPosSet)
                        {
                            // Removing index i shifts the last other response one place left, so
                            // inserting at the old iLastPos puts this entry right behind it and
                            // ahead of the entries moved before; [F1, A, F2, B] becomes [A, B, F1,
                            // F2], keeping the original order within each group.
                            pResponse.add(iLastPos, pResponse.remove(i));
                            // Keeps iLastPos on the last other response after that shift.
                            iLastPos--;
                        }
                    }
                    else if (!bPosSet)
                    {
                        bPosSet = true;
                        iLastPos = i;
                    }
                }
                
                //Move close responses to the beginning
                for (int i = pResponse.size() - 1, k = 0; i >= k; i--)
                {
                    respTemp = pResponse.get(i);
                    
                    // Close responses are pulled to the front in their original order: scanning
                    // from the end, each one found goes to index 0 ahead of those already moved,
                    // so [A, C1, B, C2] becomes [C1, C2, A, B].
                    if (respTemp instanceof CloseFrameResponse || 
                        respTemp instanceof CloseScreenResponse ||
                        respTemp instanceof CloseContentResponse)
                    {
                        pResponse.add(0, pResponse.remove(i));
                        // k counts the moved entries at the front, so the scan stops before
                        // reaching them again.
                        k++;
                        // The former neighbour now sits at index i, so check it again.
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Tests if a content is available.
     * 
     * @param pLauncher the launcher
     * @param pDataProvider the data provider
     * @return true if it is available
     */
    private boolean isContentAvailable(MobileLauncher pLauncher, String pDataProvider)
    {
        // A null provider name has no content, so the result is false.
        if (pDataProvider != null)
        {
            // A subscription alone is enough.
            if (pLauncher.isSubscribed(pDataProvider))
            {
                return true;
            }
            
            String[] sParts = pDataProvider.split("/");
            
            // Names with at least three slash-separated parts are checked as content names by
            // their first three and first two parts: for 'a/b/c/d' the lookups are 'a/b/c' and
            // 'a/b'. Names with fewer parts fall back to the data row.
            if (sParts.length >= 3)
            {
                StringBuilder sbParts = new StringBuilder();
                sbParts.append(sParts[0]);
                sbParts.append("/");
                sbParts.append(sParts[1]);

                String sTwo = sbParts.toString();
                
                sbParts.append("/");
                sbParts.append(sParts[2]);

                String sThree = sbParts.toString();

                return pLauncher.getContent(sThree) != null || pLauncher.getContent(sTwo) != null;
            }
            else
            {
                IDataRow row = pLauncher.getDataRowByName(pDataProvider);
                
                // Only a DataRow whose '#mark#application' object is Boolean.TRUE counts, and then
                // only if it has controls; any other row gives false.
                if (row instanceof DataRow && Boolean.TRUE.equals(((DataRow)row).getObject("#mark#application")))
                {
                    return ((DataRow)row).hasControls();
                }
            }
        }
        
        return false;
    }
    
}   // PostCommandAnalyzer
