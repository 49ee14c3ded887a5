package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * A class for storing or loading the mobile configuration into a {@link MemDataBook}.
 */
public class MobileStyleStorage extends AbstractFlatXmlStorage
{
    
    /**
     * Its possible that there are missing data values.
     * Such empty data need to be replaced with a default value.
     * 
     * @param pAppMgr the {@link AppManager}
     * @param pBook the {@link MemDataBook} to write
     * @throws ModelException if any problems occur during reading
     */
    @Override
    protected void loadData(AppManager pAppMgr, MemDataBook pBook) throws ModelException
    {
        // Rows are loaded first, then missing opacity values are filled in place.
        super.loadData(pAppMgr, pBook);
        
        String[] opacityColumns = {
                "OPACITY_MENU", 
                "OPACITY_SIDEMENU",
                "OPACITY_CONTROLS"};
        
        int rcnt = pBook.getRowCount();
        
        Object[] vals;
        
        for (int i = 0; i < rcnt; i++)
        {
            // Each row is selected so getValues and setValues act on that row.
            pBook.setSelectedRow(i);
            
            vals = pBook.getValues(opacityColumns);
            
            for (int j = 0; j < vals.length; j++)
            {
                if (vals[j] == null)
                {
                    // An opacity that is missing from the file loads as "1.0".
                    vals[j] = "1.0";
                }
            }
            
            // All three columns are written back even when none was null.
            pBook.setValues(opacityColumns, vals);
        }
    }

    public MobileStyleStorage() 
    {
        super("mobile_style.xml");

        // The constructor fails through the license check when the Mobile feature is not
        // available, before any mapping is set up.
        LicenseAccess.checkFeature(ProductFeature.Mobile);

        // With writeEmpty off, empty values are not written to the file.
        setWriteEmpty(false);
        
        addMapping("MENU_MODE", "/style/menu/mode");
        
        addMapping("THEME_COLOR", "/style/theme/color");
        
        // Paths with dots such as "login.layout" are mapped as given; they differ from the
        // slash-separated paths like "/style/menu/mode".
        addMapping("LOGIN_LAYOUT", "/style/login.layout");
        addMapping("LOGIN_TITLE", "/style/login.title");
        addMapping("LOGIN_LOGO", "/style/login.logo");
        addMapping("LOGIN_TOPCOLOR", "/style/login.topColor");
        addMapping("LOGIN_BOTTOMCOLOR", "/style/login.bottomColor");
        addMapping("LOGIN_INVERSECOLOR", "/style/login.inverseColor");
        addMapping("LOGIN_COLORGRADIENT", "/style/login.colorGradient");
        
        addMapping("DESKTOP_ICON", "/style/desktop.icon");
        addMapping("DESKTOP_COLOR", "/style/desktop.color");
        
        addMapping("OPACITY_MENU", "/style/opacity/menu");
        addMapping("OPACITY_SIDEMENU", "/style/opacity/sidemenu");
        addMapping("OPACITY_CONTROLS", "/style/opacity/controls");
        
        addMapping("WEB_TOPMENU_COLOR", "/style/web/topmenu/color");
        addMapping("WEB_TOPMENU_ICONCOLOR", "/style/web/topmenu/iconColor");
        addMapping("WEB_TOPMENU_IMAGE", "/style/web/topmenu/image");
        
        addMapping("WEB_SIDEMENU_COLOR", "/style/web/sidemenu/color");
        addMapping("WEB_SIDEMENU_GROUPCOLOR", "/style/web/sidemenu/groupColor");
        addMapping("WEB_SIDEMENU_TEXTCOLOR", "/style/web/sidemenu/textColor");
        addMapping("WEB_SIDEMENU_SELECTIONCOLOR", "/style/web/sidemenu/selectionColor");

        // The two flags are boolean; getRowDefinition makes them not nullable with a default of
        // false.
        setDataType("LOGIN_INVERSECOLOR", new BooleanDataType());
        setDataType("LOGIN_COLORGRADIENT", new BooleanDataType());
    }
 
    /**
     * Gets the row definition.
     * 
     * @return the definition of the row
     * @throws ModelException if some problems occur while reading.
     */
    @Override
    public RowDefinition getRowDefinition() throws ModelException
    {
        RowDefinition rd = super.getRowDefinition();

        // MENU_MODE accepts only these values; LOGIN_LAYOUT only "default" or "modern", with
        // "default" for new rows.
        rd.getColumnDefinition("MENU_MODE").setAllowedValues(new String[] {"list", "grid", "grid_grouped", "drawer", "swiper", "tabs"});
        
        rd.getColumnDefinition("LOGIN_LAYOUT").setAllowedValues(new String[] {"default", "modern"});
        rd.getColumnDefinition("LOGIN_LAYOUT").setDefaultValue("default");
        
        rd.getColumnDefinition("LOGIN_INVERSECOLOR").setNullable(false);
        rd.getColumnDefinition("LOGIN_INVERSECOLOR").setDefaultValue(Boolean.FALSE);
        rd.getColumnDefinition("LOGIN_COLORGRADIENT").setNullable(false);
        rd.getColumnDefinition("LOGIN_COLORGRADIENT").setDefaultValue(Boolean.FALSE);
        
        return rd;
    }

    /**
     * Deletes a value from the {@link MemDataBook}.
     * 
     * @param pAppMgr the {@link AppManager}
     * @param pEvent the {@link DataBookEvent} that occurs while delete
     * @throws ModelException if any problems occur while deleting.
     */
    @Override
    public void delete(AppManager pAppMgr, DataBookEvent pEvent) throws ModelException
    {
        super.delete(pAppMgr, pEvent);
        
        // Listeners are told about the change only after the base delete completed without an
        // exception; the same holds for insert and update.
        pAppMgr.notifyMobileResourceChanged();
    }
    
    /**
     * Inserts a new value into the {@link MemDataBook}.
     * 
     * @param pAppMgr the {@link AppManager}
     * @param pEvent the {@link DataBookEvent} that occurs while inserting
     * @throws ModelException if any problems occur while inserting.
     */
    @Override
    public void insert(AppManager pAppMgr, DataBookEvent pEvent) throws ModelException
    {
        super.insert(pAppMgr, pEvent);
        
        pAppMgr.notifyMobileResourceChanged();
    }
    
    /**
     * Updates a value from the {@link MemDataBook}.
     * 
     * @param pAppMgr the {@link AppManager}
     * @param pEvent the {@link DataBookEvent} that occurs while updating
     * @throws ModelException if any problems occur while updating.
     */
    @Override
    public void update(AppManager pAppMgr, DataBookEvent pEvent) throws ModelException
    {
        super.update(pAppMgr, pEvent);

        pAppMgr.notifyMobileResourceChanged();        
    }
}
