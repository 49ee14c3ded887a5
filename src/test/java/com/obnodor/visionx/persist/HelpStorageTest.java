/*
 * Drives the help storage end to end. Beans built like the wizard's pages are inserted, fetched
 * back and checked. A Vaadin service and the help viewer UI are then started by hand against a
 * proxy request, so that its table of contents and the URL it shows can be read, and the preview
 * content servlet renders that URL into an in-memory response. Finally one page is updated with a
 * new screen name, and the rewritten file on disk is checked. The current service and UI set here
 * are cleared in tearDown before the zone is restored.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.server.http.OnlineHelpPreviewContent;
import com.obnodor.visionx.server.http.OnlineHelpPreviewUI;
import com.vaadin.data.provider.HierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinServletService;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the online help of an application: the help pages that the help wizard stores
 * through the <code>help</code> storage, from the help template of the VisionX zone, and the help
 * viewer of the application that lists and shows them.
 */
public class HelpStorageTest
{
	/** the application. */
	private static final String APP = "i14help";
	
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		// Both thread-local currents are reset, so a later test on this thread doesn't see this
		// viewer or service.
		UI.setCurrent(null);
		VaadinService.setCurrent(null);
		
		GatePassed.restore();
	}
	
	/**
	 * Stores the help pages of two screens, reads them back, and has the help viewer list both and
	 * show a page; a page of the same screen again is refused, and a renamed screen's page keeps
	 * showing its image.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testHelpPages() throws Throwable
	{
		Path zone = GatePassed.installZone();
		
		// The application directory and a bare config must exist before pages are stored under its
		// application id.
		Files.createDirectories(zone.resolve("apps/" + APP));
		Files.write(zone.resolve("apps/" + APP + "/config.xml"), "<application/>".getBytes(StandardCharsets.UTF_8));
		
		GatePassed.license();
		
		// One storage instance serves every insert, fetch and update below.
		AbstractStorage help = GatePassed.session().getHelp();
		
		help.insert(createPage("Orders", "Lists the orders of the customers."));
		help.insert(createPage("Items", "Lists the items of an order."));
		
		// A second page for the screen Orders must be refused; the fetch below still finds only
		// one Orders title.
		assertThrows(Exception.class, () -> help.insert(createPage("Orders", "Again.")));
		
		// Fetches only this application's pages, unsorted, starting at row 0.
		List<IBean> pages = help.fetchBean(new Equals("APPL_ID", APP), null, 0, -1);
		
		// Titles are sorted before the comparison, so the storage's fetch order doesn't matter.
		assertEquals(List.of("Items", "Orders"), pages.stream().map(b -> (String)b.get("TITLE")).sorted().collect(Collectors.toList()));
		IBean items = pages.stream().filter(b -> "Items".equals(b.get("TITLE"))).findFirst().get();
		// endsWith rather than equals, since the stored text may carry content before the wizard's
		// text.
		assertTrue(((String)items.get("TEXT")).endsWith("Lists the items of an order."), (String)items.get("TEXT"));
		// Yields 48 only if an image came back and its stored height is still the 48 set in
		// createPage; an empty image gives 0 and fails.
		assertEquals(48, ((byte[])items.get("IMAGE")).length > 0 ? ((Number)items.get("IMAGE_HEIGHT")).intValue() : 0);
		
		// the help viewer of the application
		VaadinServlet servlet = new VaadinServlet()
		{
			@Override
			public String getInitParameter(String pName)
			{
				return null;
			}
		};
		Properties properties = new Properties();
		properties.setProperty("productionMode", "true");
		
		VaadinServletService service = new VaadinServletService(servlet, new DefaultDeploymentConfiguration(getClass(), properties));
		// The service and then the UI are set as current before start, so code run from init can
		// find them through the thread-local lookups.
		VaadinService.setCurrent(service);
		
		Viewer viewer = new Viewer();
		UI.setCurrent(viewer);
		// The application id is passed in the request path that the viewer is started with.
		viewer.start(new VaadinServletRequest(request("/app/help/ui/" + APP + "/"), service));
		
		// The casts follow the viewer's layout: a split panel whose left side is a vertical layout
		// with the tree as its third component.
		VerticalLayout left = (VerticalLayout)((HorizontalSplitPanel)viewer.getContent()).getFirstComponent();
		@SuppressWarnings("unchecked")
		Tree<Path> tree = (Tree<Path>)left.getComponent(2);
		
		// The top level holds a single group for the application.
		List<Path> groups = getChildren(tree, null);
		assertEquals(1, groups.size());
		
		List<Path> files = getChildren(tree, groups.get(0));
		// File names join the screen name and the class name with $: Orders and
		// com.i14.OrdersWorkScreen give Orders$com.i14.OrdersWorkScreen.html.
		assertEquals(List.of("Items$com.i14.ItemsWorkScreen.html", "Orders$com.i14.OrdersWorkScreen.html"), 
				     files.stream().map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
		
		Path orders = files.stream().filter(p -> p.getFileName().toString().startsWith("Orders")).findFirst().get();
		
		// Selecting the page sets the source of the browser frame on the right.
		tree.select(orders);
		
		String sUrl = ((ExternalResource)((BrowserFrame)((HorizontalSplitPanel)viewer.getContent()).getSecondComponent()).getSource()).getURL();
		// Host and port in the URL come from the proxy request, which answers localhost and 8080.
		assertTrue(sUrl.startsWith("http://localhost:8080/app/help/content/" + APP + "/structure/"), sUrl);
		
		// the page behind the shown address
		OnlineHelpPreviewContent content = new OnlineHelpPreviewContent();
		content.init();
		
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Strips scheme, host and port to get the URI, and turns %24 back into $ so the servlet
		// gets the file name as it is on disk.
		content.doGet(request(sUrl.substring("http://localhost:8080".length()).replace("%24", "$")), response(page));
		
		String sPage = new String(page.toByteArray(), StandardCharsets.UTF_8);
		
		assertTrue(sPage.contains("<title>Orders</title>") && sPage.contains("<h1>Orders</h1>"), sPage);
		// The image src keeps $ escaped as %24 and points into .images next to the page.
		assertTrue(sPage.contains("Lists the orders of the customers.") && sPage.contains("src=\".images/Orders%24com.i14.OrdersWorkScreen.png\""), sPage);
		
		// a renamed screen's page shows its moved image
		IBean renamed = items.clone();
		renamed.put("SCREENNAME", "Articles");
		
		// The returned bean holds PATH and IMAGEPATH, the page and image files after the rename.
		renamed = help.update(items, renamed);
		
		assertTrue(Files.exists(Path.of((String)renamed.get("IMAGEPATH"))), (String)renamed.get("IMAGEPATH"));
		
		sPage = new String(Files.readAllBytes(Path.of((String)renamed.get("PATH"))), StandardCharsets.UTF_8);
		
		// The renamed page's image is Articles$ plus the unchanged class name.
		assertTrue(sPage.contains("src=\".images/Articles%24com.i14.ItemsWorkScreen.png\""), sPage);
	}
	
	/**
	 * Gets the items that the table of contents shows below an item.
	 * 
	 * @param pTree the table of contents
	 * @param pParent the item, <code>null</code> for the top items
	 * @return the items
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static List<Path> getChildren(Tree<Path> pTree, Path pParent)
	{
		// The raw cast lets the provider be queried with an Object filter type.
		HierarchicalDataProvider<Path, Object> provider = (HierarchicalDataProvider)pTree.getDataProvider();
		
		// The query has no filter and the given parent; a null parent asks for the top items.
		return provider.fetchChildren(new HierarchicalQuery<Path, Object>(null, pParent)).collect(Collectors.toList());
	}
	
	/**
	 * Creates a help page of a screen as the help wizard does.
	 * 
	 * @param pScreen the screen name
	 * @param pText the text
	 * @return the page
	 * @throws Exception if the screen image can't be created
	 */
	private static IBean createPage(String pScreen, String pText) throws Exception
	{
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// A blank 64x48 RGB PNG; IMAGE_WIDTH and IMAGE_HEIGHT below match it.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
		
		Bean page = new Bean();
		page.put("APPL_ID", APP);
		page.put("SCREENNAME", pScreen);
		// The class name com.i14.<screen>WorkScreen is the part after $ in the file names asserted
		// above.
		page.put("CLASSNAME", "com.i14." + pScreen + "WorkScreen");
		page.put("TITLE", pScreen);
		page.put("TEXT", pText);
		page.put("IMAGE", image.toByteArray());
		// Sizes are given as BigDecimal, and the test reads them back through Number.
		page.put("IMAGE_WIDTH", java.math.BigDecimal.valueOf(64));
		page.put("IMAGE_HEIGHT", java.math.BigDecimal.valueOf(48));
		
		return page;
	}
	
	/**
	 * Creates a request of the help viewer's server.
	 * 
	 * @param pUri the request URI
	 * @return the request
	 */
	private static HttpServletRequest request(String pUri)
	{
		// A dynamic proxy that answers only the URI, scheme, server name and port. Every other
		// method returns false, 0 or null by return type, so boolean and int results can be
		// unboxed without a NullPointerException.
		return (HttpServletRequest)Proxy.newProxyInstance(HelpStorageTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getRequestURI":
					return pUri;
				case "getScheme":
					return "http";
				case "getServerName":
					return "localhost";
				case "getServerPort":
					return Integer.valueOf(8080);
				default:
					return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
			}
		});
	}
	
	/**
	 * Creates a response that writes its content into a stream.
	 * 
	 * @param pOut the stream
	 * @return the response
	 */
	private static HttpServletResponse response(ByteArrayOutputStream pOut)
	{
		// Each byte goes into the given buffer; isReady is always true and listeners are ignored
		// because writes go straight to memory.
		ServletOutputStream out = new ServletOutputStream()
		{
			@Override
			public void write(int pByte)
			{
				pOut.write(pByte);
			}
			
			@Override
			public boolean isReady()
			{
				return true;
			}
			
			@Override
			public void setWriteListener(WriteListener pListener)
			{
			}
		};
		
		return (HttpServletResponse)Proxy.newProxyInstance(HelpStorageTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) ->
		{
			// Any setStatus call becomes an exception, so an error status from the servlet fails
			// the test instead of writing a page.
			if ("setStatus".equals(method.getName()))
			{
				throw new IllegalStateException("Status " + args[0]);
			}
			
			// Only getOutputStream returns a value; every other call, such as a header setter,
			// returns null.
			return "getOutputStream".equals(method.getName()) ? out : null;
		});
	}
	
	/**
	 * The help viewer of an application, started by a request as the server starts it.
	 */
	private static class Viewer extends OnlineHelpPreviewUI
	{
		/**
		 * Starts the viewer.
		 * 
		 * @param pRequest the request
		 */
		void start(VaadinRequest pRequest)
		{
			// Calls the protected init, so the test can start the UI without a running server.
			init(pRequest);
		}
	}
	
}	// HelpStorageTest
