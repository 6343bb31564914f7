package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstallableUnitUtil
{

	public static final String	CATEGORY_PREFIX					= "category:"; //$NON-NLS-1$

	public static final String	DEPENDENCIES_SEPARATOR			= ","; //$NON-NLS-1$

	public static final String	DEPENDENCY_RELATIVE_SEPARATOR	= ".."; //$NON-NLS-1$

	/**
	 * Gets categories that specify batched installation order.
	 * @param iu
	 * <br> The IU to query.
	 * @param inherit
	 * <br> If true, the order dependency categories of the parent are appended.
	 * @return
	 * <br> The list of category IDs, which is empty if none exist.
	 */
	public static List getOrderDependenciesCategories(IInstallableUnit iu, boolean inherit)
	{
		// The IU's own value comes first; with inherit, the parent's categories follow after a
		// comma, e.g. "a" and parent "b,c" give "a,b,c".
		String value = iu.getProperty("order.dependencies.categories"); //$NON-NLS-1$
		if (inherit){
			// Assumes a non-null parent whenever inherit is true.
			String parentValue = iu.getParent().getProperty("order.dependencies.categories"); //$NON-NLS-1$
			if (parentValue != null && parentValue.length() > 0){
				if (value == null)
				{
					value = parentValue;
				} else
				{
					value += DEPENDENCIES_SEPARATOR;
					value += parentValue;
				}
			}

		}
		if (value != null && value.length() > 0)
		{
			// Nothing here removes duplicates, so a category present on both the IU and its parent
			// appears twice.
			return Util.splitStringAsList(value, DEPENDENCIES_SEPARATOR);
		}

		// The shared immutable empty list is returned, so callers must not add to the result.
		return Collections.EMPTY_LIST;
	}

	public static List getOrderDependencies(IInstallableUnit iu){
		String dependencies = iu.getProperty("order.dependencies"); //$NON-NLS-1$
		List result = new ArrayList();
		if (dependencies != null)
			result.addAll(Util.splitStringAsList(dependencies, DEPENDENCIES_SEPARATOR));
		// Only category and relative entries are inherited from the parent; plain IU IDs on the
		// parent are left out.
		result.addAll(getParentOrderDependencies(iu, "order.dependencies")); //$NON-NLS-1$
		return result;
	}

	/**
	 * Gets order dependencies, including those of the parents.
	 * @param iu
	 * @return
	 */
	public static String getOrderDependenciesValue(IInstallableUnit iu){
		List list = getOrderDependencies(iu);
		// The capacity is only a sizing guess of 64 characters per entry; the buffer grows if
		// needed.
		StringBuffer sb = new StringBuffer(list.size() * 64);
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(DEPENDENCIES_SEPARATOR);
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static List getPassiveOrderDependencies(IInstallableUnit iu){
		String dependencies = iu.getProperty("passive.order.dependencies"); //$NON-NLS-1$
		List result = new ArrayList();
		if (dependencies != null)
			result.addAll(Util.splitStringAsList(dependencies, DEPENDENCIES_SEPARATOR));
		result.addAll(getParentOrderDependencies(iu, "passive.order.dependencies")); //$NON-NLS-1$
		return result;
	}

	/**
	 * Gets the IDs of simple IUs that define batched installation order.
	 * @param container
	 * <br> The container to query.
	 * @param propertyName
	 * <br> The property that possibly contains the dependencies.
	 * @return
	 * <br> The list of IDs, which is empty if none exist.
	 */
	public static List getSimpleDependencies(IInstallableUnitContainer container, String propertyName)
	{
		String value = container.getProperty(propertyName);
		if (value != null && value.length() > 0)
		{
			String[] values = Util.splitString(value, DEPENDENCIES_SEPARATOR);
			List result = new ArrayList(values.length);
			for (String v : values)
			{
				if (isSimpleDependency(v))
				{
					result.add(v);
				}
			}
			return result;
		}

		return Collections.EMPTY_LIST;
	}

	/**
	 * Indicates whether the order dependency is a simple IU ID. Note order dependencies can indicate categories and
	 * relative dependencies.
	 *
	 * @param value
	 * <br> The value to query.
	 * @return
	 * <br> True if it is a simple dependency.
	 */
	private static boolean isSimpleDependency(String value)
	{
		// A value is simple only if it contains no ".." and does not start with "category:", e.g.
		// "a.b" is simple, "a..b" and "category:x" are not.
		return value.indexOf(DEPENDENCY_RELATIVE_SEPARATOR) < 0 && !value.startsWith(CATEGORY_PREFIX);
	}

	/**
	 * Gets whatever parent's order dependencies exist.
	 * @param iu
	 * @param propertyName
	 * @return
	 */
	private static List getParentOrderDependencies(IInstallableUnit iu, String propertyName)
	{
		// Requires a non-null parent; there is no guard here.
		String value = iu.getParent().getProperty(propertyName);
		if (value != null && value.length() > 0)
		{
			String[] values = Util.splitString(value, DEPENDENCIES_SEPARATOR);
			List result = new ArrayList(values.length);
			// This filter is the inverse of the one in getSimpleDependencies.
			for (int i = 0; i < values.length; i++) {
				if (!isSimpleDependency(values[i]))
					result.add(values[i]);
			}
			return result;
		}
		return Collections.EMPTY_LIST;

	}

}
