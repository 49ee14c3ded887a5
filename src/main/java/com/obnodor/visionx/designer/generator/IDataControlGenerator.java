/*
 * Contract for building a designer control from a data book and its source. The shown generators
 * return the component, or null when there is nothing to show. When pSkipEventHandlers is false,
 * they record each designer component and its runtime counterpart in pDesign2RunComponentMap.
 */
package com.obnodor.visionx.designer.generator;

import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;

import java.util.Map;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;

public interface IDataControlGenerator
{
  public IComponent generate(UIDesigner pDesigner,
                             SimpleJavaSource pJavaSource,
                             IDataBook pDataBook,
                             boolean pSkipEventHandlers,                             
                             Map<IComponent, IComponent> pDesign2RunComponentMap,
                             String pText,
                             String pImage) throws ModelException;
}
