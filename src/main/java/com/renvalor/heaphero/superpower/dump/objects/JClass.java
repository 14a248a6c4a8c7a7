/*
 * Models one class record from a heap dump. The constructor parses the class name, in descriptor
 * form such as "[[I" or source form such as "int[][]", to derive array dimensions, the primitive
 * element type, a display name and a SpecialType tag for a few library classes. Once every class
 * exists, finishInitialization must be called with the Heap: it initializes the superclass first,
 * then sums field counts and sizes, computes the aligned instance size and swaps unresolved static
 * values for heap objects. Field lookups by index or name depend on the superclass-first field
 * order that addFields builds. Versions added through addNextVersion form a chain through
 * nextVersion.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.support.JTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

public class JClass extends JHeapObject {
  public enum SpecialType {
    STRING, CHAR_ARRAY, STRING_BUILDER_OR_BUFFER, WEAK_REF_OR_COLL
  }

  public static final JField[] NO_FIELDS = new JField[0];
  public static final JThing[] NO_VALUES = new JThing[0];
  /**
   * Indexed by primitiveArrSigId and shared by all instances; finishInitialization fills it with
   * one single-dimension primitive array class per signature id, preferring the one with more
   * instances.
   */
  public static JClass[] PRIMITIVE_ARR_CLASSES = new JClass[8];
  public static final JClass FAKE_CLASS = new JClass(0, "UNKNOWN CLASS - no info for it", -1, 0, NO_FIELDS, NO_FIELDS, NO_VALUES, 0);

  public final String name;
  public final String humanFriendlyName;
  public final int numArrayDimensions;
  public int fieldsSizeInFile;
  public final SpecialType specialType;

  public final long id;
  public final long superclassId;
  public final long loaderId;
  private final JField[] declaredInstFields;
  private final JField[] staticFields;
  private final JThing[] staticValues;
  public int instanceSize; // object header + this class and super fields alignedObjectSize
  public JClass superclass;
  public int numDefinedInstanceFields; // number of fields declared in this class and its superclasses
  public boolean hasReferenceFields;
  public int classListIdx;
  public Heap heap;
  public final boolean isPrimitiveArrayOfAnyDimensions;
  public final byte primitiveElementSize;
  /**
   * Set only for single-dimension primitive arrays; -1 for everything else, including
   * multi-dimension primitive arrays.
   */
  public final int primitiveArrSigId;
  public boolean isCollection;
  public boolean isCollectionImpl;
  public boolean canBeWrappedByOtherCollection;
  public FinalizerHandler finalizerHandler;

  private ClassStats classStats;
  private List<JClass> directSubclasses;
  /**
   * Null when no other version was added; the last class in a chain points to itself, and the
   * loops over the chain use that self-link as their end marker.
   */
  private JClass nextVersion;
  private int versionNumber;
  private int unalignedFieldSize; // include super classes

  public JClass(long id, String name, long superclassId, long loaderId, JField[] declaredInstFields,
                JField[] staticFields, JThing[] staticValues, int fieldsSizeInFile) {
    this.id = id;
    this.name = name;
    this.superclassId = superclassId;
    this.loaderId = loaderId;
    this.declaredInstFields = declaredInstFields;
    this.staticFields = staticFields;
    this.staticValues = staticValues;
    this.fieldsSizeInFile = fieldsSizeInFile;

    int numDims;
    // Descriptor form: count the leading '[' characters. For "[[I" numDims is 2 and one character
    // remains, so it is a primitive array but gets no signature id; for "[I" the id comes from
    // 'I'; "[Ljava.lang.String;" leaves more than one character, so it is not primitive.
    if (name.charAt(0) == '[') {
      for (numDims = 0; name.charAt(numDims) == '['; numDims++)
        ;
      if (isPrimitiveArrayOfAnyDimensions = name.length() - numDims == 1)
        this.primitiveArrSigId = numDims == 1 ? JTypes.primitiveSigId(name.charAt(name.length() - 1)) : -1;
      else
        primitiveArrSigId = -1;
    } else if (name.endsWith("[]")) {
      // Source form: idx starts on the last ']' and each step back by two checks for another "[]".
      // For "int[][]" idx goes 6, then 4 (']', numDims 2), then 2 ('t', stop); idx++ gives 3, so
      // the element type is "int".
      int idx = name.length() - 1;
      for (numDims = 1; name.charAt(idx -= 2) == ']'; numDims++)
        ;
      idx++;
      String elementType = name.substring(0, idx);
      int primitiveElementSigId = JTypes.primitiveSigId(elementType);
      this.primitiveArrSigId = numDims == 1 ? primitiveElementSigId : -1;
      isPrimitiveArrayOfAnyDimensions = primitiveElementSigId != -1;
    } else {
      isPrimitiveArrayOfAnyDimensions = false;
      primitiveArrSigId = -1;
      numDims = 0;
    }
    numArrayDimensions = numDims;
    // For anything but a single-dimension primitive array, the size is whatever
    // JTypes.boxedNumberSize reports for the name.
    primitiveElementSize = isPrimitiveArrayOfAnyDimensions && numDims == 1 ? JTypes.primitiveArrElementSize(primitiveArrSigId) : JTypes.boxedNumberSize(name);
    humanFriendlyName = calculateHumanFriendlyName();

    // Only signature id 2 gets CHAR_ARRAY; multi-dimension primitive arrays have id -1 and fall
    // through to the name switch, where they match nothing.
    if (primitiveArrSigId != -1)
      specialType = primitiveArrSigId == 2 ? SpecialType.CHAR_ARRAY : null;
    else
      specialType = switch (name) {
        case "java.lang.String" -> SpecialType.STRING;
        case "java.lang.StringBuilder", "java.lang.StringBuffer" -> SpecialType.STRING_BUILDER_OR_BUFFER;
        case "java.util.WeakHashMap", "java.util.WeakHashMap$Entry", "java.lang.ref.WeakReference",
          "java.lang.ref.SoftReference", "java.lang.ref.PhantomReference" ->
          SpecialType.WEAK_REF_OR_COLL;
        default -> null;
      };
  }

  public boolean isArray() {
    return numArrayDimensions > 0;
  }

  public boolean isSingleDimPrimitiveArray() {
    return isPrimitiveArrayOfAnyDimensions && numArrayDimensions == 1;
  }

  public boolean isTrueObjArray() {
    return numArrayDimensions > 0 && !isPrimitiveArrayOfAnyDimensions;
  }

  public byte boxedNumberSize() {
    return name.startsWith("java.lang.") ? JTypes.boxedNumberSize(name) : 0;
  }

  /**
   * Throws if stats already exist, including stats that getClassStats created lazily, so it must
   * run before any call to getClassStats.
   */
  public void setClassStats(ClassStats classStats) {
    if (this.classStats != null)
      throw new RuntimeException("ClassStats already set for " + this);
    this.classStats = classStats;
  }

  /**
   * The new stats take over the instance count and total shallow size from the old ones, so no
   * counts gathered so far are lost.
   */
  public void replaceClassStats(ClassStats classStats) {
    ClassStats oldClassStats = this.classStats;
    if (oldClassStats == null)
      throw new RuntimeException("ClassStats for " + this + " not set");
    classStats.numInstances = oldClassStats.numInstances;
    classStats.totalShallowInstanceSize = oldClassStats.totalShallowInstanceSize;
    this.classStats = classStats;
  }

  /**
   * Created lazily; object arrays and single-dimension primitive arrays get a Container of the
   * matching type, and every other class gets plain ClassStats.
   */
  public ClassStats getClassStats() {
    if (classStats == null)
      if (isTrueObjArray())
        classStats = new ClassStats.Container(this, ClassStats.Container.Type.OBJ_ARRAY);
      else if (isSingleDimPrimitiveArray())
        classStats = new ClassStats.Container(this, ClassStats.Container.Type.PRIM_ARRAY);
      else
        classStats = new ClassStats(this);
    return classStats;
  }

  /**
   * Both loops stop at null or at the self-linked tail, so each walk ends even though the last
   * version points to itself.
   */
  public boolean equalsModuloLoader(JClass other) {
    if (this == other)
      return true;

    // Walks forward from this version and then from the other one, so a class matches the versions
    // added both after it and before it in the chain.
    for (JClass thisClazzVersion = this; thisClazzVersion != null && thisClazzVersion != thisClazzVersion.nextVersion; thisClazzVersion = thisClazzVersion.nextVersion)
      if (other == thisClazzVersion.nextVersion)
        return true;
    for (JClass otherClazzVersion = other; otherClazzVersion != null && otherClazzVersion != otherClazzVersion.nextVersion; otherClazzVersion = otherClazzVersion.nextVersion)
      if (this == otherClazzVersion.nextVersion)
        return true;
    return false;
  }

  /**
   * Walks to the tail, meaning a null or self-linked nextVersion, and appends there. Starting from
   * lone A at version 0: adding B gives A→B, B→B, version 1; adding C then walks to B, links B→C,
   * C→C, version 2.
   */
  public void addNextVersion(JClass clz) {
    JClass curClazz = this;
    while (curClazz.nextVersion != null && curClazz.nextVersion != curClazz)
      curClazz = curClazz.nextVersion;
    curClazz.nextVersion = clz;
    clz.nextVersion = clz;
    clz.versionNumber = curClazz.versionNumber + 1;
  }

  /**
   * A non-null heap marks the class as done, so the recursive superclass calls run at most once
   * per class. A superclass id missing from the map leaves superclass null, and the class is then
   * treated as a root.
   */
  public void finishInitialization(Heap heap) {
    if (this.heap != null)
      return; // already called

    this.heap = heap;

    numDefinedInstanceFields = declaredInstFields.length;
    superclass = heap.classIdToJClass.get(superclassId);
    if (superclass != null) {
      superclass.finishInitialization(heap);
      unalignedFieldSize = superclass.unalignedFieldSize;
      numDefinedInstanceFields += superclass.numDefinedInstanceFields;
      // java.lang.Object never gets a direct-subclass list.
      if (!superclass.name.equals("java.lang.Object")) {
        if (superclass.directSubclasses == null)
          superclass.directSubclasses = new ArrayList<>();
        superclass.directSubclasses.add(this);
      }
      if (superclass.hasReferenceFields)
        this.hasReferenceFields = true;
    }
    unalignedFieldSize += getSizeOfDeclaredFieldsInInstance();
    // The inherited and declared field bytes plus the heap's object header size are passed through
    // getAlignedObjectSize with the heap's alignment.
    instanceSize = (int)Heap.getAlignedObjectSize(unalignedFieldSize + heap.objHeaderSize, heap.objAlignment);
    if (!isArray())
        getClassStats().setTotalShallowInstanceSize();

    // The flag is inherited from the superclass above; only when it is still false are this
    // class's own fields scanned for a reference.
    if (!this.hasReferenceFields)
      for (JField f : declaredInstFields)
        if (f.isReference()) {
          hasReferenceFields = true;
          break;
        }

    // Static values are replaced in place, so the array returned by getStaticFieldValues holds
    // resolved objects after this step.
    for (int i = 0; i < staticValues.length; i++) {
      JThing value = staticValues[i];
      if (value instanceof JUnresolvedObj)
        staticValues[i] = heap.getObjectForId(((JUnresolvedObj)value).readId());
    }

    if (name.equals("java.lang.ref.Finalizer"))
      finalizerHandler = new FinalizerHandler(this);

    // Recompute fieldsSizeInFile for String from its superclass and declared fields
    if (name.equals("java.lang.String") && superclass != null && superclass.fieldsSizeInFile != 0) {
      fieldsSizeInFile = superclass.fieldsSizeInFile;
      for (JField field : declaredInstFields)
        fieldsSizeInFile += field.sizeInInstance();
    }
    // A class replaces the registered one when nothing is registered yet, when the registered
    // class has no stats, or when this class has stats and strictly more instances.
    if (primitiveArrSigId != -1) {
      JClass existing = PRIMITIVE_ARR_CLASSES[primitiveArrSigId];
      if (existing == null || existing.classStats == null)
        PRIMITIVE_ARR_CLASSES[primitiveArrSigId] = this;
      else if (classStats != null && existing.classStats.numInstances < this.classStats.numInstances)
        PRIMITIVE_ARR_CLASSES[primitiveArrSigId] = this;
    }
  }

  @Override
  public JClass getClazz() {
    return heap.javaLangClass;
  }

  @Override
  public long readId() {
    return id;
  }

  @Override
  public long getSize() {
    // Classes report a size of zero.
    return 0;
  }

  public JField[] getDeclaredInstanceFields() { return declaredInstFields; }
  public int getSizeOfDeclaredFieldsInInstance() {
    int fieldSize = 0;
    for (JField f : declaredInstFields)
      fieldSize += f.sizeInInstance();
    return fieldSize;
  }
  /**
   * Sized by numDefinedInstanceFields, which is only correct after finishInitialization.
   */
  public JField[] getDefinedInstanceFields() {
    JField[] result = new JField[numDefinedInstanceFields];
    addFields(result);
    return result;
  }
  /**
   * Fills a fixed 1000-slot buffer, then copies out only the slots that addFields reports as used.
   */
  public JField[] getDefinedInstanceFieldsBeforeFullInit() {
    JField[] fields = new JField[1000]; // 1000 is arbitrary
    int numFields = addFields(fields);
    JField[] result = new JField[numFields];
    System.arraycopy(fields, 0, result, 0, numFields);
    return result;
  }
  /**
   * Indexes run over superclass fields first. If A declares 2 fields and B extends A with 3, then
   * idx 3 on B is not below 2, so it becomes 1 and returns B's second declared field.
   */
  public JField getDefinedInstanceField(int idx) {
    int fieldIdxInThisClass = idx;
    if (superclass != null)
      if (idx < superclass.numDefinedInstanceFields)
        return superclass.getDefinedInstanceField(idx);
      else
        fieldIdxInThisClass -= superclass.numDefinedInstanceFields;

    return declaredInstFields[fieldIdxInThisClass];
  }
  /**
   * Returns empty instead of throwing when no name matches.
   */
  public OptionalInt getLastDefinedFieldIdxForNameAsOption(String fieldName) {
    int idx = getDefinedFieldIdxForNameUnchecked(fieldName, true);
    return idx >= 0 ? OptionalInt.of(idx) : OptionalInt.empty();
  }
  public int getLastDefinedFieldIdxForName(String fieldName) {
    return getDefinedFieldIdxForName(fieldName, true);
  }
  public int getFirstDefinedFieldIdxForName(String fieldName) {
    return getDefinedFieldIdxForName(fieldName, false);
  }
  public JField[] getStaticFields() {
    return staticFields;
  }
  public JThing[] getStaticFieldValues() {
    return staticValues;
  }

  @Override
  public String valueAsString() {
    // The loader object is shown only for classes in a version chain, so same-named classes can be
    // told apart in output.
    String loader = hasMultipleVersions() ? " loader " + heap.getObjectForId(loaderId).valueAsString() : "";
    return "class " + name + loader;
  }

  @Override
  public String toString() {
    return valueAsString();
  }

  public JClass getNextVersion() {
    // Hides the self-link that marks the tail of the chain.
    return nextVersion == this ? null : nextVersion;
  }
  public boolean hasMultipleVersions() {
    return nextVersion != null;
  }

  /**
   * Recurses to the root so fields land in superclass-first order, and returns the next free
   * index.
   */
  private int addFields(JField[] definedFields) {
    int nextIndex = superclass != null ? superclass.addFields(definedFields) : 0;
    if (declaredInstFields.length > 0)
      System.arraycopy(declaredInstFields, 0, definedFields, nextIndex, declaredInstFields.length);
    return nextIndex + declaredInstFields.length;
  }

  private int getDefinedFieldIdxForName(String fieldName, boolean fromBack) {
    int idx = getDefinedFieldIdxForNameUnchecked(fieldName, fromBack);
    if (idx == -1)
      throw new RuntimeException("Field " + fieldName + " not found in class " + name + ". " +
          "Defined fields: " + Arrays.toString(getDefinedInstanceFields()));
    return idx;
  }

  private int getDefinedFieldIdxForNameUnchecked(String fieldName, boolean fromBack) {
    JField[] definedFields = getDefinedInstanceFields();
    // "a|b" lists alternatives; each name is tried in turn over the whole field list, and the
    // first name with any match decides. With fromBack the last index wins, which favours the
    // field declared lowest in the hierarchy when names repeat.
    String[] fieldNames = fieldName.indexOf('|') != -1 ? fieldName.split("\\|") : new String[]{fieldName};
    for (String name : fieldNames)
      if (fromBack) {
        for (int i = definedFields.length - 1; i >= 0; i--)
          if (definedFields[i].name.equals(name))
            return i;
      } else
        for (int i = 0; i < definedFields.length; i++)
          if (definedFields[i].name.equals(name))
            return i;

    return -1;
  }

  private String calculateHumanFriendlyName() {
    // For "[[Ljava.lang.String;" the element name comes from substring(numArrayDimensions + 1,
    // length - 1), dropping the 'L' and ';', and one "[]" per dimension is appended. For "[[I" the
    // primitive element name is used instead of the descriptor letter.
    StringBuilder res = new StringBuilder(name.length() + 10);
    if (isArray()) {
      if (name.charAt(0) == '[') {
        if (isPrimitiveArrayOfAnyDimensions) // like [[[I
          res.append(JTypes.primitiveArrElementName(JTypes.primitiveSigId(name.charAt(name.length() - 1))));
        else // like [[Ljava.lang.String;
          res.append(JTypes.shortNameForPopularClass(name.substring(numArrayDimensions + 1, name.length() - 1)));
        for (int i = 0; i < numArrayDimensions; i++)
          res.append("[]");
      } else if (isPrimitiveArrayOfAnyDimensions) // like int[][]
        res.append(name);
      else { // like java.lang.String[][]
        int arSuffixIdx = name.indexOf('[');
        res.append(JTypes.shortNameForPopularClass(name.substring(0, arSuffixIdx)));
        res.append(name.substring(arSuffixIdx));
      }
    } else // normal java class
      res.append(JTypes.shortNameForPopularClass(name));

    return res.toString();
  }
}
