/*
 * Static helpers for building and combining models: unions of object set models, a joined transfer
 * model, a static set of one pool, callbacks that wait for a transfer to settle, a preorder list
 * of a tree's nodes, filling a static set from an array, and a one-row presentation for the tree
 * root.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.CompoundSetModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.SingletonPresentation;
import torn.omea.gui.models.StaticOmeaSetModel;
import torn.omea.gui.models.UnionSetModel;

public class OmeaModels {

  public static<E> ObjectSetModel<E> union(
    ObjectSetModel<? extends E> a, 
    ObjectSetModel<? extends E> b, 
    boolean mayBeNull,
    boolean mayIntersect) 
  {
    // When nulls are allowed and one side is null the other side is returned unchanged; when both
    // are null the result is null.
    if (!mayBeNull) return union(a, b, mayIntersect);
    return (a != null) && (b != null) ? 
      union(a, b, mayIntersect) :
      (a != null) ? (ObjectSetModel<E>) a : (ObjectSetModel<E>) b;  
  }
  
  public static<E> ObjectSetModel<E> union(
    ObjectSetModel<? extends E> a,
    ObjectSetModel<? extends E> b,
    boolean mayIntersect) 
  {
    // mayIntersect picks UnionSetModel for sets that may share elements and CompoundSetModel
    // otherwise.
    return mayIntersect ?
      (ObjectSetModel<E>) new UnionSetModel<E>(a, b)
     :
      (ObjectSetModel<E>) new CompoundSetModel<E>(a, b);
  }

  public static ObjectTransferModel compoundTransferModels(
    ObjectTransferModel first, ObjectTransferModel second) 
  {
    // A fresh ObjectTransferSupport joins both models, so the returned object stands for the two
    // transfers together.
    ObjectTransferSupport transferSupport
      = new ObjectTransferSupport();
    transferSupport.useAnotherTransfers(first);
    transferSupport.useAnotherTransfers(second);
    return transferSupport;
  }

  public static StaticOmeaSetModel createStaticSet(
    OmeaContext listenContext, String pool, Collection initialSet) 
  {
    StaticOmeaSetModel model = new StaticOmeaSetModel(
      listenContext,
      listenContext.getMetaData().getPool(pool) 
    );
    model.setContent(initialSet);
    return model;
  }

  public static void invokeWhenReady(
    final ObjectTransferModel transfer, 
    final Runnable whenReady,
    final Runnable whenFailed) 
  {
    // A settled transfer runs its callback at once; otherwise a one-shot listener removes itself
    // on the first completion or failure, so at most one callback runs per call. Null callbacks
    // are skipped, and error notices alone trigger nothing.
    ObjectTransferState state = transfer.getObjectTransferState(); 
    if (state == ObjectTransferState.READY) {
      if (whenReady != null) whenReady.run();
    } else if (state == ObjectTransferState.FAILED) {
      if (whenFailed != null) whenFailed.run(); 
    } else {
      transfer.addObjectTransferListener(
        new ObjectTransferListener() {
          public void objectTransferStarted() {}
          public void objectTransferCompleted() {
            transfer.removeObjectTransferListener(this);
            if (whenReady != null) whenReady.run();
          }

          public void objectTransferFailed() {
            transfer.removeObjectTransferListener(this);
            if (whenFailed != null) whenFailed.run();
          }

          public void objectTransferError(OmeaException ex) {}
        }
      );
    } 
  }

  public static Collection getAllDescendants(ObjectTreeModel tree, Object root) {
    ArrayList all = new ArrayList();
    readDescendants(tree, root, all);
    return all;
  }

  /**
   * Preorder depth-first walk with the root first: root R with children A (which has child C) and
   * B yields [R, A, C, B]. The recursion goes as deep as the tree.
   */
  private static void readDescendants(ObjectTreeModel tree, Object root, ArrayList read) {
    read.add(root);
    for (int i = 0, s = tree.getChildCount(root); i < s; i++) {
      readDescendants(tree, tree.getChild(root, i), read);
    }
  }

  public static void setContent(StaticOmeaSetModel items, Object[] _items) {
    // A null or empty array clears the set instead of passing an empty list.
    if ((_items == null) || (_items.length == 0)) {
      items.setEmptyContent();
    } else if (_items instanceof OmeaObjectId[]) {
      items.setContent(
        Arrays.asList((OmeaObjectId[]) _items)
      );
    } else {
      OmeaObjectId[] dst = new OmeaObjectId[_items.length];
      for (int i = 0; i < _items.length; i++) 
        dst[i] = (OmeaObjectId) _items[i];
      items.setContent(Arrays.asList(dst));
    }
  }

  public static ObjectContentModel createRootPresentation(String rootName) {
    // The presentation has a single object, ObjectTreeModel.ROOT, with one "title" slot holding
    // rootName.
    SingletonPresentation presentation 
      = new SingletonPresentation<Object>(ObjectTreeModel.ROOT);
    presentation.add("title", rootName);
    return presentation;
  }
}
