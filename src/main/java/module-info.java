/* packages "org.objectweb.asm.tree.analysis" */
open module org.objectweb.asm.tree.analysis {

	// Modules that read this module also read the tree module.
	requires transitive org.objectweb.asm.tree;

	// Makes this package public to every module that reads this one.
	exports org.objectweb.asm.tree.analysis;

}
