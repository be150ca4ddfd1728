/*
 * Walks a node tree depth-first without collecting anything. Each visit overload hands chosen
 * accessor results of its node to visitChildren, which calls accept on node children, recurses
 * into collections and pairs, and drops nulls. Which overload runs for a child is up to that
 * child's accept, so the walk continues only as far as the overloads reached keep calling
 * visitChildren. Children are walked in the order of the calls in each overload, and each call
 * finishes its whole subtree before the next begins. The class has no fields, so an instance holds
 * no traversal state, and subclasses change behavior by overriding single overloads.
 */
package com.a.a.a.d;

import com.a.a.a.a.Visitable;
import com.a.a.a.a.a.b_2;
import com.a.a.a.a.a.c.j;
import com.a.a.a.a.a.c.k;
import com.a.a.a.a.a.d_2;
import com.a.a.a.a.a.e.f;
import com.a.a.a.a.a.f.RelNode;
import com.app.query.engine.sql.ast.plan.node.B;
import com.app.query.engine.sql.ast.plan.node.E;
import com.app.query.engine.sql.ast.plan.node.N;
import com.app.query.engine.sql.ast.plan.node.SortSpec;
import com.app.query.engine.sql.ast.plan.node.W;
import com.app.query.engine.sql.ast.plan.node.ab;
import com.app.query.engine.sql.ast.plan.node.ac;
import com.app.query.engine.sql.ast.plan.node.ae;
import com.app.query.engine.sql.ast.plan.node.ag;
import com.app.query.engine.sql.ast.plan.node.aj;
import com.app.query.engine.sql.ast.plan.function.BaseFunction;
import com.a.a.a.a.a.f.b.e.Q;
import com.a.a.a.a.a.f.b.e.R;
import com.a.a.a.a.a.f.b.e.o;
import com.a.a.a.a.a.f.b.e.r;
import com.a.a.a.a.a.f.b.h.g;
import com.a.a.a.a.a.f.b.h.h;
import com.a.a.a.a.a.f.b.h.m;
import com.a.a.a.a.a.f.b.k.bd;
import com.a.a.a.a.a.f.c.Table;
import com.a.a.a.a.a.f.c.i;
import com.a.a.a.a.a.f.c_2;
import com.a.a.a.a.a.f.l;
import com.a.a.a.a.a.g_2;
import com.a.a.a.a.b.a.DataType;
import com.a.a.a.a.b.b.n;
import com.a.a.a.a.c.a.A;
import com.a.a.a.a.c.a.C;
import com.a.a.a.a.c.a.D;
import com.a.a.a.a.c.a.F;
import com.a.a.a.a.c.a.G;
import com.a.a.a.a.c.a.H;
import com.a.a.a.a.c.a.I;
import com.a.a.a.a.c.a.J;
import com.a.a.a.a.c.a.K;
import com.a.a.a.a.c.a.M;
import com.a.a.a.a.c.a.O;
import com.a.a.a.a.c.a.P;
import com.a.a.a.a.c.a.S;
import com.a.a.a.a.c.a.T;
import com.a.a.a.a.c.a.U;
import com.a.a.a.a.c.a.V;
import com.a.a.a.a.c.a.X;
import com.a.a.a.a.c.a.Y;
import com.a.a.a.a.c.a.Z;
import com.a.a.a.a.c.a.aa;
import com.a.a.a.a.c.a.p;
import com.a.a.a.a.c.a.q;
import com.a.a.a.a.c.a.s;
import com.a.a.a.a.c.a.u;
import com.a.a.a.a.c.a.v;
import com.a.a.a.a.c.a.w;
import com.a.a.a.a.c.a.x;
import com.a.a.a.a.c.a.y;
import com.a.a.a.a.c.a.z;
import com.a.a.a.a.c.c.t;
import com.a.a.a.c.Pair;

import java.util.Collection;

/**
 * 遍历各节点的子节点，叶子节点的访问不做任何处理
 */
public class ChildVisitor implements PlanVisitor {

    /**
     * 访问子对象：节点直接接受访问，集合和键值对逐个递归访问，
     * 其它对象以及 null 忽略
     *
     * @param child 要访问的子对象
     */
    private void visitChildren(Object child) {
        // visitChildren is private, so a subclass that overrides an overload cannot reuse it. To
        // keep descending, such a subclass must call super or call accept on the parts itself.
        if (child == null) {
            return;
        }

        // Visitable is checked first, so an object that is both a node and a Collection is entered
        // through accept only and its elements are not iterated here.
        if (child instanceof Visitable) {
            Visitable visitable = (Visitable) child;
            // Which overload of this visitor runs, if any, is decided by the child's accept; the
            // walk below that child goes on only through that call.
            visitable.accept(this);
        } else if (child instanceof Collection<?>) {
            // The unchecked cast only serves iteration. Each element, of any type, goes back
            // through visitChildren, so lists of lists or lists of pairs are walked to any depth,
            // bounded only by the Java call stack.
            @SuppressWarnings("unchecked")
            Collection<Object> collection = (Collection<Object>) child;
            for (Object object : collection) {
                // Elements follow the collection's iteration order; for a list holding x then y,
                // all of x's subtree is walked before y is entered.
                visitChildren(object);
            }
        } else if (child instanceof Pair<?, ?>) {
            // Both halves go through the same dispatch, so a pair may hold nodes, lists or further
            // pairs, and either half may be null.
            @SuppressWarnings("unchecked")
            Pair<Object, Object> pair = (Pair<Object, Object>) child;
            // The key's whole subtree is finished before the value is entered.
            visitChildren(pair.getKey());
            visitChildren(pair.getValue());
        }
    }

    @Override
    public void visit(com.a.a.a.a.a.c.a node) {
        // Since each call completes its subtree first, every node reachable from b() is visited
        // before any reachable from c(), and those before any from e().
        visitChildren(node.b());
        visitChildren(node.c());
        visitChildren(node.e());
    }

    @Override
    public void visit(com.a.a.a.a.a.c.e node) {
        // Only c() is descended into; no other accessor of this type is walked.
        visitChildren(node.c());
    }

    @Override
    public void visit(com.a.a.a.a.a.e.b node) {
        visitChildren(node.b());
    }

    /**
     * Same b(), c(), e() sequence as the overload for com.a.a.a.a.a.c.a, though the two overloads
     * share no code.
     */
    @Override
    public void visit(com.a.a.a.a.a.g.a node) {
        visitChildren(node.b());
        visitChildren(node.c());
        visitChildren(node.e());
    }

    @Override
    public void visit(com.a.a.a.a.a.h.b node) {
        visitChildren(node.c());
    }

    /**
     * Unlike its neighbours, this overload walks nothing, so no node beneath an f is reached.
     */
    @Override
    public void visit(f node) {

    }

    @Override
    public void visit(g_2 node) {
        visitChildren(node.b());
    }

    /**
     * Shared target for the com.a.a.a.a.a.c.b, j and k overloads, which cast to b_2 to reuse this
     * b() then c() walk; a change here changes all of them.
     */
    @Override
    public void visit(b_2 node) {
        visitChildren(node.b());
        visitChildren(node.c());
    }

    /**
     * Not an override: a helper for the two overloads below. The count from b() is read once
     * before the loop, and a count of zero or less visits nothing. With b() = 3, a(0), a(1) and
     * a(2) are walked in turn.
     */
    public void visitList(d_2 node) {
        int n = node.b();
        for (int i = 0; i < n; i++) {
            visitChildren(node.a(i));
        }
    }

    /**
     * Passing the node to visitList compiles only because this type is a d_2; the next overload
     * relies on the same fact.
     */
    @Override
    public void visit(com.a.a.a.a.a.d.a node) {
        visitList(node);
    }

    @Override
    public void visit(com.a.a.a.a.a.d.c node) {
        visitList(node);
    }

    /**
     * The cast changes only which overload is chosen at compile time, not the object, so b() and
     * c() are walked exactly as for a plain b_2.
     */
    @Override
    public void visit(com.a.a.a.a.a.c.b node) {
        visit((b_2) node);
    }

    /**
     * Same delegation as above, through the b_2 overload.
     */
    @Override
    public void visit(j node) {
        visit((b_2) node);
    }

    @Override
    public void visit(k node) {
        visit((b_2) node);
    }

    /**
     * Common walk for function nodes: only c() is descended into. Many function subtypes below
     * delegate here, and some add their own accessors after it.
     */
    @Override
    public void visit(BaseFunction node) {
        visitChildren(node.c());
    }

    @Override
    public void visit(com.a.a.a.a.a.f.b.k.j node) {
        // Nothing beyond the shared function walk of c().
        visit((BaseFunction) node);
    }

    @Override
    public void visit(com.a.a.a.a.a.f.b.c.b node) {
        visit((BaseFunction) node);
    }

    /**
     * The c() subtree is walked first, then g(), then f(). The cast call dispatches virtually, so
     * a subclass that overrides visit(BaseFunction) changes this first step too.
     */
    @Override
    public void visit(bd node) {
        visit((BaseFunction) node);
        visitChildren(node.g());
        visitChildren(node.f());
    }

    /**
     * Shared c() walk first, then f(), h() and i() in that order.
     */
    @Override
    public void visit(com.a.a.a.a.a.f.b.c.a node) {
        visit((BaseFunction) node);
        visitChildren(node.f());
        visitChildren(node.h());
        visitChildren(node.i());
    }

    /**
     * This overload and the four after it add nothing to the shared function walk.
     */
    @Override
    public void visit(com.a.a.a.a.a.f.b.h.a node) {
        visit((BaseFunction) node);
    }

    @Override
    public void visit(g node) {
        visit((BaseFunction) node);
    }

    @Override
    public void visit(h node) {
        visit((BaseFunction) node);
    }

    @Override
    public void visit(m node) {
        visit((BaseFunction) node);
    }

    @Override
    public void visit(com.a.a.a.a.a.f.b.h.e node) {
        visit((BaseFunction) node);
    }

    /**
     * Adds g() after the shared c() walk.
     */
    @Override
    public void visit(com.a.a.a.a.a.f.b.h.f node) {
        visit((BaseFunction) node);
        visitChildren(node.g());
    }

    /**
     * R, Q, o and r walk nothing, so any parts they hold are not reached.
     */
    @Override
    public void visit(R node) {
    }

    @Override
    public void visit(Q node) {
    }

    @Override
    public void visit(o node) {
    }

    @Override
    public void visit(r node) {
    }

    /**
     * Of the com.a.a.a.a.a.f.c types handled here, only this one descends, into c(); d, e, f, g,
     * Table and i walk nothing.
     */
    @Override
    public void visit(com.a.a.a.a.a.f.c.a node) {
        visitChildren(node.c());
    }

    @Override
    public void visit(com.a.a.a.a.a.f.c.d node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.c.e node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.c.f node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.c.g node) {
    }

    @Override
    public void visit(Table node) {
    }

    @Override
    public void visit(i node) {
    }

    /**
     * The order b(), e(), c() differs from accessor name order, so nodes under e() are seen before
     * those under c().
     */
    @Override
    public void visit(com.a.a.a.a.a.f.a_2 node) {
        visitChildren(node.b());
        visitChildren(node.e());
        visitChildren(node.c());
    }

    @Override
    public void visit(com.a.a.a.a.a.f.b_2 node) {
    }

    @Override
    public void visit(c_2 node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.a.f.h node) {
    }

    @Override
    public void visit(RelNode node) {
    }

    /**
     * The b() subtree is finished before c() is entered.
     */
    @Override
    public void visit(com.a.a.a.a.a.f.e node) {
        visitChildren(node.b());
        visitChildren(node.c());
    }

    @Override
    public void visit(com.a.a.a.a.a.f.g node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.j node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.a.f.k node) {
    }

    @Override
    public void visit(l node) {
    }

    /**
     * Of the com.a.a.a.a.b.b types handled here, only this one and the b overload below walk
     * nothing.
     */
    @Override
    public void visit(com.a.a.a.a.b.b.c node) {

    }

    /**
     * Order d(), f(), e(), the same as the b.b.j overload below.
     */
    @Override
    public void visit(com.a.a.a.a.b.b.g node) {
        visitChildren(node.d());
        visitChildren(node.f());
        visitChildren(node.e());
    }

    @Override
    public void visit(com.a.a.a.a.b.b.h node) {
        visitChildren(node.f());
        visitChildren(node.g());
    }

    /**
     * Order e(), g(), f().
     */
    @Override
    public void visit(com.a.a.a.a.b.b.i node) {
        visitChildren(node.e());
        visitChildren(node.g());
        visitChildren(node.f());
    }

    @Override
    public void visit(com.a.a.a.a.b.b.j node) {
        visitChildren(node.d());
        visitChildren(node.f());
        visitChildren(node.e());
    }

    @Override
    public void visit(com.a.a.a.a.b.b.k node) {
        visitChildren(node.d());
    }

    @Override
    public void visit(n node) {
        visitChildren(node.d());
    }

    /**
     * e() is walked before d().
     */
    @Override
    public void visit(com.a.a.a.a.b.b.l node) {
        visitChildren(node.e());
        visitChildren(node.d());
    }

    @Override
    public void visit(com.a.a.a.a.b.b.b node) {

    }

    @Override
    public void visit(com.a.a.a.a.b.a_2 node) {
        visitChildren(node.b());
    }

    /**
     * a() first, then b().
     */
    @Override
    public void visit(com.a.a.a.a.b.b_2 node) {
        visitChildren(node.a());
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.b.d node) {
        visitChildren(node.a());
    }

    /**
     * DataType and the four overloads after it walk nothing, so nothing below a DataType node is
     * reached.
     */
    @Override
    public void visit(DataType node) {
    }

    @Override
    public void visit(com.a.a.a.a.b.a.b.d node) {

    }

    @Override
    public void visit(com.a.a.a.a.b.a.b.a node) {

    }

    @Override
    public void visit(com.a.a.a.a.b.a.f node) {
    }

    @Override
    public void visit(com.a.a.a.a.b.a.a.a node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.a.f node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.h node) {

    }

    /**
     * c() is walked before b().
     */
    @Override
    public void visit(com.a.a.a.a.c.a.g node) {
        visitChildren(node.c());
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.c.a.j node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.c.a.k node) {
        visitChildren(node.b());
    }

    /**
     * b() then d().
     */
    @Override
    public void visit(com.a.a.a.a.c.a.l node) {
        visitChildren(node.b());
        visitChildren(node.d());
    }

    @Override
    public void visit(com.a.a.a.a.c.a.m node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.a.n node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(q node) {
        visitChildren(node.b());
    }

    /**
     * s and u walk nothing.
     */
    @Override
    public void visit(s node) {

    }

    @Override
    public void visit(u node) {

    }

    @Override
    public void visit(v node) {
        visitChildren(node.b());
    }

    /**
     * a() then c(); the D, U and Y overloads below follow the same pattern.
     */
    @Override
    public void visit(w node) {
        visitChildren(node.a());
        visitChildren(node.c());
    }

    @Override
    public void visit(x node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(y node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(z node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(A node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(C node) {

    }

    @Override
    public void visit(D node) {
        visitChildren(node.a());
        visitChildren(node.c());
    }

    @Override
    public void visit(F node) {

    }

    @Override
    public void visit(G node) {

    }

    @Override
    public void visit(H node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(I node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(J node) {

    }

    /**
     * b() then c().
     */
    @Override
    public void visit(K node) {
        visitChildren(node.b());
        visitChildren(node.c());
    }

    @Override
    public void visit(M node) {

    }

    @Override
    public void visit(P node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.a.Q node) {

    }

    @Override
    public void visit(T node) {
        visitChildren(node.c());
    }

    /**
     * b() then d().
     */
    @Override
    public void visit(V node) {
        visitChildren(node.b());
        visitChildren(node.d());
    }

    @Override
    public void visit(U node) {
        visitChildren(node.a());
        visitChildren(node.c());
    }

    @Override
    public void visit(Y node) {
        visitChildren(node.a());
        visitChildren(node.c());
    }

    @Override
    public void visit(Z node) {
        visitChildren(node.c());
    }

    @Override
    public void visit(aa node) {
        visitChildren(node.b());
    }

    /**
     * This com.a.a.a.a.c.b type sits among the c.a overloads; its walk is a() only.
     */
    @Override
    public void visit(com.a.a.a.a.c.b.n node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(com.a.a.a.a.c.a.c node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(com.a.a.a.a.c.a.b node) {

    }

    /**
     * b() is walked before a().
     */
    @Override
    public void visit(com.a.a.a.a.c.c.a node) {
        visitChildren(node.b());
        visitChildren(node.a());
    }

    /**
     * Five parts in the order e(), d(), a(), b(), c(). Each is finished before the next, so
     * reordering these calls reorders every node a subclass sees.
     */
    @Override
    public void visit(com.a.a.a.a.c.c.b node) {
        visitChildren(node.e());
        visitChildren(node.d());
        visitChildren(node.a());
        visitChildren(node.b());
        visitChildren(node.c());
    }

    /**
     * Order b(), g(), c(), d(), a().
     */
    @Override
    public void visit(com.a.a.a.a.c.c.d node) {
        visitChildren(node.b());
        visitChildren(node.g());
        visitChildren(node.c());
        visitChildren(node.d());
        visitChildren(node.a());
    }

    /**
     * Order b(), c(), d(), a().
     */
    @Override
    public void visit(com.a.a.a.a.c.c.j node) {
        visitChildren(node.b());
        visitChildren(node.c());
        visitChildren(node.d());
        visitChildren(node.a());
    }

    /**
     * Seven accessors, walked m(), n(), i(), h(), e(), f(), g(), the most calls of any overload
     * here.
     */
    @Override
    public void visit(com.a.a.a.a.c.c.n node) {
        visitChildren(node.m());
        visitChildren(node.n());
        visitChildren(node.i());
        visitChildren(node.h());
        visitChildren(node.e());
        visitChildren(node.f());
        visitChildren(node.g());
    }

    /**
     * Order g(), f(), c(); the c.c.w overload below starts the same way and then adds d() and e().
     */
    @Override
    public void visit(t node) {
        visitChildren(node.g());
        visitChildren(node.f());
        visitChildren(node.c());
    }

    @Override
    public void visit(com.a.a.a.a.c.c.w node) {
        visitChildren(node.g());
        visitChildren(node.f());
        visitChildren(node.c());
        visitChildren(node.d());
        visitChildren(node.e());
    }

    /**
     * Empty, while the other three c.e overloads each descend into one accessor.
     */
    @Override
    public void visit(com.a.a.a.a.c.e.e node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.e.d node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(com.a.a.a.a.c.e.a node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(com.a.a.a.a.c.e.b node) {
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.c.b.m node) {
        visitChildren(node.a());
    }

    @Override
    public void visit(com.a.a.a.a.c.b.c node) {
        visitChildren(node.d());
    }

    @Override
    public void visit(com.a.a.a.a.c.b.d node) {
        visitChildren(node.a());
        visitChildren(node.b());
    }

    /**
     * Only h() is descended into.
     */
    @Override
    public void visit(com.a.a.a.a.c.b.f node) {
        visitChildren(node.h());
    }

    @Override
    public void visit(com.a.a.a.a.c.b.k node) {
        visitChildren(node.a());
    }

    /**
     * a() then b().
     */
    @Override
    public void visit(com.a.a.a.a.c.b.h node) {
        visitChildren(node.a());
        visitChildren(node.b());
    }

    @Override
    public void visit(com.a.a.a.a.c.b.i node) {
        visitChildren(node.a());
    }

    /**
     * Every overload from here to the end of the class has an empty body. To reach anything below
     * these types, a subclass must override the overload and call accept on the parts itself.
     */
    @Override
    public void visit(com.a.a.a.a.c.d.a node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.d.b node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.b.b node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.b.a node) {

    }

    @Override
    public void visit(com.a.a.a.a.c.b.o node) {

    }

    @Override
    public void visit(com.a.a.a.a.b.a.b.f node) {
    }

    @Override
    public void visit(com.a.a.a.a.b.a.b.h node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.j node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.K node) {
    }

    @Override
    public void visit(E node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.I node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.H node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.Z node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.u node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.q node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.P node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.f node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.C node) {
    }

    @Override
    public void visit(aj node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.t node) {
    }

    @Override
    public void visit(ab node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.G node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.n node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.r node) {
    }

    @Override
    public void visit(N node) {
    }

    @Override
    public void visit(W node) {
    }

    @Override
    public void visit(ac node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.Y node) {
    }

    @Override
    public void visit(O node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.W node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.c.f node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.E node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.i node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.N node) {
    }

    /**
     * No child of this node is visited.
     */
    @Override
    public void visit(com.a.a.a.a.c.f.b node) {
    }

    @Override
    public void visit(X node) {
    }

    @Override
    public void visit(p node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.f.a node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.f.c node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.a node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.b node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.e node) {
    }

    @Override
    public void visit(com.a.a.a.a.b.a.b.b node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.d node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.g node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.c node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.h node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.i node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.l node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.p node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.M node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.z node) {
    }

    @Override
    public void visit(B node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.D node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.A node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.y node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.v node) {
    }

    /**
     * SortSpec walks nothing, so any parts it holds are not reached.
     */
    @Override
    public void visit(SortSpec node) {
    }

    @Override
    public void visit(ag node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.T node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.r node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.V node) {
    }

    @Override
    public void visit(ae node) {
    }

    @Override
    public void visit(com.a.a.a.a.a.f.a.Q node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.c.l node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.e node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.b.p node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.b.r node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.a node) {
    }

    @Override
    public void visit(com.a.a.a.a.c.a.R node) {
    }

    /**
     * Because this class is not abstract, every abstract method added to PlanVisitor needs an
     * overload here, or the class no longer compiles.
     */
    @Override
    public void visit(S node) {
    }
}
