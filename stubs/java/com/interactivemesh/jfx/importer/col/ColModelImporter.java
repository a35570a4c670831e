/*
 * Small stand-in replacement for an outside COLLADA importer, written for this build. It does only
 * what the 3D editor needs: it reads a COLLADA 1.4 (.dae) file with the JDK's DOM parser and turns
 * the visual scene into JavaFX nodes. Each scene node becomes a Group carrying the node's
 * transforms; each geometry instance in it becomes a MeshView (TriangleMesh) whose id is the
 * node's id (or name), so the editor can find the parts by id. Triangles, polylist and polygons
 * are read, with positions, optional normals and the first set of texture coordinates (v turned
 * to the top-down JavaFX convention). Materials, lights, cameras and animations are ignored. The
 * up axis of the file is turned into JavaFX's (Y down) by a rotation on the returned root group.
 */
package com.interactivemesh.jfx.importer.col;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColModelImporter {

	private Document m_doc;
	private Map<String, Element> m_ids = new HashMap<>();
	private Node[] m_import = new Node[0];

	public ColModelImporter() {
	}

	/**
	 * Reads the model from the file at this path. Errors are printed and leave an empty import.
	 */
	public void read(String daePath) {
		m_import = new Node[0];
		m_ids.clear();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setIgnoringComments(true);
			dbf.setExpandEntityReferences(false);
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder db = dbf.newDocumentBuilder();

			m_doc = db.parse(new File(daePath));

			indexIds(m_doc.getDocumentElement());

			Element scene = findVisualScene();
			if (scene == null) {
				System.err.println("[ColModelImporter] No visual_scene in " + daePath);
				return;
			}

			Group root = new Group();
			String upAxis = text(first(first(m_doc.getDocumentElement(), "asset"), "up_axis"));
			if ("Z_UP".equals(upAxis)) {
				root.getTransforms().add(new Rotate(90, Rotate.X_AXIS));
			} else if ("X_UP".equals(upAxis)) {
				root.getTransforms().add(new Rotate(-90, Rotate.Z_AXIS));
			} else {
				root.getTransforms().add(new Rotate(180, Rotate.X_AXIS));
			}

			for (Element node : children(scene, "node")) {
				root.getChildren().add(buildNode(node));
			}
			m_import = new Node[] { root };
		} catch (Exception ex) {
			System.err.println("[ColModelImporter] Cannot read " + daePath + ": " + ex);
			m_import = new Node[0];
		}
	}

	/**
	 * The imported nodes (one root group), or an empty array when nothing was read.
	 */
	public Node[] getImport() {
		return m_import;
	}

	/**
	 * Drops the parsed document. The nodes already returned stay valid.
	 */
	public void close() {
		m_doc = null;
		m_ids.clear();
	}

	// Scene -------------------------------------------------------------------------------------

	private Element findVisualScene() {
		Element instance = first(first(m_doc.getDocumentElement(), "scene"), "instance_visual_scene");
		if (instance != null) {
			Element scene = byUrl(instance.getAttribute("url"));
			if (scene != null) {
				return scene;
			}
		}
		return first(first(m_doc.getDocumentElement(), "library_visual_scenes"), "visual_scene");
	}

	private Group buildNode(Element node) {
		Group group = new Group();
		String id = node.getAttribute("id");
		if (id.isEmpty()) {
			id = node.getAttribute("name");
		}

		for (Element child : children(node, null)) {
			double[] v;
			switch (child.getTagName()) {
				case "matrix":
					v = floats(text(child));
					group.getTransforms().add(new Affine(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]));
					break;
				case "translate":
					v = floats(text(child));
					group.getTransforms().add(new Translate(v[0], v[1], v[2]));
					break;
				case "rotate":
					v = floats(text(child));
					group.getTransforms().add(new Rotate(v[3], new Point3D(v[0], v[1], v[2])));
					break;
				case "scale":
					v = floats(text(child));
					group.getTransforms().add(new Scale(v[0], v[1], v[2]));
					break;
				case "instance_geometry":
					Element geometry = byUrl(child.getAttribute("url"));
					MeshView mesh = geometry == null ? null : buildMesh(geometry);
					if (mesh != null) {
						mesh.setId(id.isEmpty() ? geometry.getAttribute("id") : id);
						group.getChildren().add(mesh);
					}
					break;
				case "node":
					group.getChildren().add(buildNode(child));
					break;
				default:
					break;
			}
		}
		return group;
	}

	// Geometry ----------------------------------------------------------------------------------

	/** Input of a primitive element: the source data, its offset in "p" and its stride. */
	private static class Input {
		double[] data;
		int stride;
		int offset;
	}

	private MeshView buildMesh(Element geometry) {
		Element mesh = first(geometry, "mesh");
		if (mesh == null) {
			return null;
		}

		List<Element> primitives = new ArrayList<>();
		for (Element child : children(mesh, null)) {
			String tag = child.getTagName();
			if (tag.equals("triangles") || tag.equals("polylist") || tag.equals("polygons")) {
				primitives.add(child);
			}
		}

		// Normals are used only when every primitive has them.
		boolean withNormals = !primitives.isEmpty();
		for (Element prim : primitives) {
			if (input(prim, "NORMAL") == null) {
				withNormals = false;
			}
		}

		TriangleMesh triangleMesh = new TriangleMesh(withNormals ? VertexFormat.POINT_NORMAL_TEXCOORD : VertexFormat.POINT_TEXCOORD);
		List<Float> points = new ArrayList<>();
		List<Float> normals = new ArrayList<>();
		List<Float> texCoords = new ArrayList<>();
		List<Integer> faces = new ArrayList<>();

		for (Element prim : primitives) {
			Input pos = input(prim, "POSITION");
			if (pos == null) {
				continue;
			}
			Input nor = withNormals ? input(prim, "NORMAL") : null;
			Input tex = input(prim, "TEXCOORD");

			// Each primitive gets its own copy of its sources, so indices stay simple.
			int pointBase = points.size() / 3;
			for (int i = 0; i + 2 < pos.data.length; i += pos.stride) {
				points.add((float) pos.data[i]);
				points.add((float) pos.data[i + 1]);
				points.add((float) pos.data[i + 2]);
			}
			int normalBase = normals.size() / 3;
			if (nor != null) {
				for (int i = 0; i + 2 < nor.data.length; i += nor.stride) {
					normals.add((float) nor.data[i]);
					normals.add((float) nor.data[i + 1]);
					normals.add((float) nor.data[i + 2]);
				}
			}
			int texBase = texCoords.size() / 2;
			if (tex != null) {
				for (int i = 0; i + 1 < tex.data.length; i += tex.stride) {
					texCoords.add((float) tex.data[i]);
					texCoords.add((float) (1.0 - tex.data[i + 1]));
				}
			} else {
				texCoords.add(0f);
				texCoords.add(0f);
			}

			int inputs = 0;
			for (Element in : children(prim, "input")) {
				inputs = Math.max(inputs, intAttr(in, "offset") + 1);
			}

			// Polygons as index lists ("p" of triangles/polylist split by vcount, or one "p" per
			// polygon), triangulated as fans.
			List<int[]> polygons = new ArrayList<>();
			String tag = prim.getTagName();
			if (tag.equals("polygons")) {
				for (Element p : children(prim, "p")) {
					polygons.add(ints(text(p)));
				}
			} else {
				int[] p = ints(text(first(prim, "p")));
				int[] counts;
				if (tag.equals("polylist")) {
					counts = ints(text(first(prim, "vcount")));
				} else {
					counts = new int[p.length / (3 * inputs)];
					java.util.Arrays.fill(counts, 3);
				}
				int start = 0;
				for (int count : counts) {
					int[] poly = new int[count * inputs];
					System.arraycopy(p, start, poly, 0, poly.length);
					polygons.add(poly);
					start += poly.length;
				}
			}

			for (int[] poly : polygons) {
				int vertices = poly.length / inputs;
				for (int k = 1; k + 1 < vertices; k++) {
					for (int corner : new int[] { 0, k, k + 1 }) {
						int base = corner * inputs;
						faces.add(pointBase + poly[base + pos.offset]);
						if (nor != null) {
							faces.add(normalBase + poly[base + nor.offset]);
						}
						faces.add(tex != null ? texBase + poly[base + tex.offset] : texBase);
					}
				}
			}
		}

		if (faces.isEmpty()) {
			return null;
		}

		triangleMesh.getPoints().setAll(toFloats(points));
		if (withNormals) {
			triangleMesh.getNormals().setAll(toFloats(normals));
		}
		triangleMesh.getTexCoords().setAll(toFloats(texCoords));
		int[] faceArray = new int[faces.size()];
		for (int i = 0; i < faceArray.length; i++) {
			faceArray[i] = faces.get(i);
		}
		triangleMesh.getFaces().setAll(faceArray);

		MeshView view = new MeshView(triangleMesh);
		view.setCullFace(CullFace.NONE);
		return view;
	}

	/**
	 * Finds the input with the given semantic, looking through the VERTEX input into the mesh's
	 * vertices element (which holds POSITION and may hold NORMAL / TEXCOORD). When there are
	 * several (e.g. TEXCOORD sets), the first one is taken.
	 */
	private Input input(Element prim, String semantic) {
		for (Element in : children(prim, "input")) {
			String sem = in.getAttribute("semantic");
			if (sem.equals("VERTEX")) {
				Element vertices = byUrl(in.getAttribute("source"));
				if (vertices != null) {
					for (Element vin : children(vertices, "input")) {
						if (vin.getAttribute("semantic").equals(semantic)) {
							return source(vin.getAttribute("source"), intAttr(in, "offset"));
						}
					}
				}
			} else if (sem.equals(semantic)) {
				return source(in.getAttribute("source"), intAttr(in, "offset"));
			}
		}
		return null;
	}

	private Input source(String url, int offset) {
		Element source = byUrl(url);
		if (source == null) {
			return null;
		}
		Input input = new Input();
		input.data = floats(text(first(source, "float_array")));
		Element accessor = first(first(source, "technique_common"), "accessor");
		input.stride = accessor != null && !accessor.getAttribute("stride").isEmpty() ? intAttr(accessor, "stride") : 1;
		input.offset = offset;
		return input;
	}

	// DOM helpers -------------------------------------------------------------------------------

	private void indexIds(Element e) {
		String id = e.getAttribute("id");
		if (!id.isEmpty()) {
			m_ids.putIfAbsent(id, e);
		}
		for (Element child : children(e, null)) {
			indexIds(child);
		}
	}

	private Element byUrl(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		return m_ids.get(url.startsWith("#") ? url.substring(1) : url);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		if (parent == null) {
			return list;
		}
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element first(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static int intAttr(Element e, String name) {
		String value = e.getAttribute(name).trim();
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static double[] floats(String text) {
		if (text.isEmpty()) {
			return new double[0];
		}
		String[] parts = text.split("\\s+");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Double.parseDouble(parts[i]);
		}
		return values;
	}

	private static int[] ints(String text) {
		if (text.isEmpty()) {
			return new int[0];
		}
		String[] parts = text.split("\\s+");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	private static float[] toFloats(List<Float> list) {
		float[] values = new float[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = list.get(i);
		}
		return values;
	}
}
