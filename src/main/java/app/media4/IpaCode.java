/*
 * Fixed registry pairing names with int codes from IpaResources. The static block builds the list
 * once when the class loads, and no method here adds or removes entries after that. Lookups scan
 * the list in insertion order, and the default is the first entry.
 */
package app.media4;

import androidx.annotation.NonNull;

import app.resources.IpaResources;

import java.util.ArrayList;
import java.util.List;

public final class IpaCode
{
	// static startup list
	private static ArrayList<IpaCode> all = new ArrayList<IpaCode>(32);
	/**
	 * Order matters: getDefault returns index 0, so ipa1 is the default. The 33 entries exceed the
	 * initial capacity of 32, and the list simply grows past it.
	 */
	static
	{
		all.add(new IpaCode("ipa1", IpaResources.ipa1));
		all.add(new IpaCode("ipa2", IpaResources.ipa2));
		all.add(new IpaCode("ipa3", IpaResources.ipa3));
		all.add(new IpaCode("ipa4", IpaResources.ipa4));
		all.add(new IpaCode("ipa5", IpaResources.ipa5));
		all.add(new IpaCode("ipa6",  IpaResources.ipa6));
		all.add(new IpaCode("ipa7",  IpaResources.ipa7));
		all.add(new IpaCode("ipa8",  IpaResources.ipa8));
		all.add(new IpaCode("ipa9",  IpaResources.ipa9));
		all.add(new IpaCode("ipa10", IpaResources.ipa10));
		all.add(new IpaCode("ipa11", IpaResources.ipa11));
		all.add(new IpaCode("ipa12", IpaResources.ipa12));
		all.add(new IpaCode("ipa13", IpaResources.ipa13));
		all.add(new IpaCode("ipa14", IpaResources.ipa14));
		all.add(new IpaCode("ipa15", IpaResources.ipa15));
		all.add(new IpaCode("ipa16", IpaResources.ipa16));
		all.add(new IpaCode("ipa17", IpaResources.ipa17));
		all.add(new IpaCode("ipa18", IpaResources.ipa18));
		all.add(new IpaCode("ipa19", IpaResources.ipa19));
		all.add(new IpaCode("ipa20", IpaResources.ipa20));
		all.add(new IpaCode("ipa21", IpaResources.ipa21));
		all.add(new IpaCode("ipa22", IpaResources.ipa22));
		all.add(new IpaCode("ipa23", IpaResources.ipa23));
		all.add(new IpaCode("ipa24", IpaResources.ipa24));
		all.add(new IpaCode("ipa25", IpaResources.ipa25));
		all.add(new IpaCode("ipa26", IpaResources.ipa26));
		all.add(new IpaCode("ipa27", IpaResources.ipa27));
		all.add(new IpaCode("ipa28", IpaResources.ipa28));
		all.add(new IpaCode("ipa29", IpaResources.ipa29));
		all.add(new IpaCode("ipa30", IpaResources.ipa30));
		all.add(new IpaCode("ipa31", IpaResources.ipa31));
		all.add(new IpaCode("ipa32", IpaResources.ipa32));
		all.add(new IpaCode("ipa33", IpaResources.ipa33));
	}

	private String name;
	private int code;

	/**
	 * Private, so the static block is the only place instances come from.
	 */
	private IpaCode(@NonNull String name, int code)
	{
		this.name = name;
		this.code = code;
	}

	/**
	 * Returns the backing list itself rather than a copy, so a caller's changes would affect
	 * findByName and getDefault.
	 */
	@NonNull
	public static List<IpaCode> getAll()
	{
		return all;
	}

	/**
	 * Linear scan with case-sensitive equals; returns the first match, or null when no entry has
	 * that name.
	 */
	public static IpaCode findByName(@NonNull String name)
	{
		for (IpaCode ipaCode : all) {
			if (ipaCode.getName().equals(name)) {
				return ipaCode;
			}
		}
		return null;
	}

	@NonNull
	public static IpaCode getDefault()
	{
		// Cannot fail after class load because the static block always adds entries.
		return all.get(0);
	}

	@NonNull
	public String getName()
	{
		return name;
	}

	public int getCode()
	{
		return code;
	}
}
