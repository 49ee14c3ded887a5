package com.obnodor.rad.persist.bean;

/**
 * <code>IAllFetched</code> marks a list of fetched rows or beans that holds the last row of the result: no
 * further fetch is needed.
 */
public interface IAllFetched
{
}
