package com.renvalor.heaphero.entity;

import java.util.List;

/**
 * A reference chain of a problem section, read from the analysis text: the object type, its size
 * and share of the heap, the chain from the object up to its GC root (referenceTree, first node
 * shown in the section table), the sample values (actualData, first row a header) and, for
 * chains whose root is unreachable, the child chains.
 */
public class ReferenceChain {
	public String objectType;
	public String size;
	public String percentage;
	public String referenceTreeFirstNode;
	public List<String> referenceTree;
	public List<String[]> actualData;
	public boolean isRootUnreachable;
	public boolean isChildUnreachable;
	public List<ReferenceChain> childRefChains;
}
