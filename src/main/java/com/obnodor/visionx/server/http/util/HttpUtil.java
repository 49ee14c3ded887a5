package com.obnodor.visionx.server.http.util;

import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.StringUtil;

import java.util.List;

/**
 * The <code>HttpUtil</code> provides some utility methods for basic HTTP requests.
 *
 */
public final class HttpUtil
{

	/**
	 * Constructor, private because this is a utility class.
	 */
	private HttpUtil()
	{
	}

	/**
	 * Decodes a request path part by part.
	 * 
	 * @param pPath the path
	 * @return the decoded URL
	 */
	public static String decodeURL(String pPath)
	{
		// The path is split on slashes so that each segment is decoded on its own; an encoded
		// slash inside a segment therefore stays part of that segment.
		List<String> pathParts = (List<String>)StringUtil.separateList(pPath, "/", false);
		StringBuilder result = new StringBuilder();
		
		result.append("/");
	
		for (String pathPart : pathParts)
		{
			// A separator is added before every segment except the first, so the result always
			// starts with a single slash; an empty path yields just "/".
			if (result.length() > 1)
			{
				result.append("/");
			}
	
			result.append(CodecUtil.decodeURLPart(pathPart));
		}
		
		return result.toString();
	}
	
}
