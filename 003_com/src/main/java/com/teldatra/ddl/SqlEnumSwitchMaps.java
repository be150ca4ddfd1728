/*
 * Builds a set of int lookup tables, once, when the class is initialized; each table translates
 * the constants of one SQL syntax enum into small case numbers. Each table is sized by its enum's
 * values().length and indexed by ordinal(). A caller reads table[constant.ordinal()] and gets 1,
 * 2, 3 and so on, in the order the constants are listed in the static block, or 0 for a constant
 * the block does not list. Every table is written only inside that single static block, and the
 * JVM runs the block before any field can be read, so readers see finished tables. Each assignment
 * is guarded on its own, so one missing constant leaves only its own entry unset.
 */
package com.teldatra.ddl;

import com.teldatra.engine.mysql.ast.expression.extension.FulltextSearchMode;
import com.teldatra.engine.mysql.ast.expression.extension.alter.AlterAlgorithm;
import com.teldatra.engine.mysql.ast.expression.extension.alter.AlterLockMode;
import com.teldatra.engine.mysql.ast.expression.extension.alter.AlterPartitionScope;
import com.teldatra.engine.mysql.ast.expression.extension.alter.DropPartitionScope;
import com.teldatra.engine.mysql.ast.expression.extension.alter.KeysToggle;
import com.teldatra.engine.mysql.ast.expression.extension.alter.LockPartitionScope;
import com.teldatra.engine.mysql.ast.expression.extension.alter.PartitionHashKind;
import com.teldatra.engine.mysql.ast.expression.extension.alter.PartitionKind;
import com.teldatra.engine.mysql.ast.expression.extension.alter.PartitionScope;
import com.teldatra.engine.mysql.ast.expression.extension.alter.PartitionValuesType;
import com.teldatra.engine.mysql.ast.expression.extension.alter.RenameKeyword;
import com.teldatra.engine.mysql.ast.expression.extension.alter.SessionPartitionScope;
import com.teldatra.engine.mysql.ast.expression.extension.alter.TablePartitionScope;
import com.teldatra.engine.mysql.ast.expression.extension.alter.TablespaceAction;
import com.teldatra.engine.mysql.ast.expression.extension.function.string.TrimDirection;
import com.teldatra.engine.mysql.ast.fragment.OrderDirection;
import com.teldatra.engine.mysql.ast.fragment.VariableScope;
import com.teldatra.engine.mysql.ast.fragment.ddl.BooleanOption;
import com.teldatra.engine.mysql.ast.fragment.ddl.BooleanOrDefault;
import com.teldatra.engine.mysql.ast.fragment.ddl.StorageMedium;
import com.teldatra.engine.mysql.ast.fragment.ddl.TriStateFlag;
import com.teldatra.engine.mysql.ast.fragment.ddl.index.IndexType;
import com.teldatra.engine.mysql.ast.fragment.ddl.index.MatchType;
import com.teldatra.engine.mysql.ast.fragment.ddl.index.ReferenceAction;
import com.teldatra.engine.mysql.ast.fragment.ddl.index.ReferenceEvent;
import com.teldatra.engine.mysql.ast.fragment.tableref.IndexHintAction;
import com.teldatra.engine.mysql.ast.fragment.tableref.IndexHintKeyword;
import com.teldatra.engine.mysql.ast.fragment.tableref.IndexHintScope;
import com.teldatra.engine.mysql.ast.statement.admin.EngineStatusType;
import com.teldatra.engine.mysql.ast.statement.admin.ShowIndexKeyword;
import com.teldatra.engine.mysql.ast.statement.dml.DelayedPriority;
import com.teldatra.engine.mysql.ast.statement.dml.DuplicateMode;
import com.teldatra.engine.mysql.ast.statement.dml.LoadPriority;
import com.teldatra.engine.mysql.ast.statement.dml.SelectCacheMode;
import com.teldatra.engine.mysql.ast.statement.dml.SelectDistinctMode;
import com.teldatra.engine.mysql.ast.statement.dml.SelectLockMode;
import com.teldatra.engine.mysql.ast.statement.dml.SelectResultSize;
import com.teldatra.engine.mysql.ast.statement.dml.WritePriority;
import com.teldatra.engine.mysql.ast.statement.table.DropBehavior;
import com.teldatra.engine.mysql.ast.statement.table.LoadDuplicateMode;
import com.teldatra.engine.mysql.ast.statement.table.TableLockType;
import com.teldatra.engine.mysql.ast.statement.transaction.CompletionType;
import com.teldatra.engine.mysql.ast.statement.transaction.IsolationLevel;

/**
 * Package-private holder with no methods and no instances; all of its state is the static final
 * arrays below. Numbers in one table are unrelated to numbers in another, so the 2 in renameMap
 * and the 2 in toggleMap mean nothing in common.
 */
class SqlEnumSwitchMaps {
	/**
	 * Indexed by VariableScope ordinal: GLOBAL reads 1, SESSION reads 2, any other constant 0.
	 */
	static final int[] scopeMap;
	static final int[] indexHintMap;
	static final int[] indexHintTypeMap;
	static final int[] indexHintTargetMap;
	/**
	 * Indexed by OrderDirection ordinal; only DESC is assigned (1), so every other direction reads
	 * 0, the same as an unlisted constant.
	 */
	static final int[] orderDirectionMap;
	static final int[] indexTypeMap;
	/**
	 * Indexed by KeysToggle ordinal: ENABLE 1, DISABLE 2.
	 */
	static final int[] toggleMap;
	static final int[] fulltextModeMap;
	/**
	 * Indexed by TablespaceAction ordinal despite the field name: IMPORT 1, DISCARD 2.
	 */
	static final int[] importMap;
	static final int[] trimDirectionMap;
	static final int[] booleanOptionMap;
	static final int[] booleanOrDefaultMap;
	static final int[] triStateFlagMap;
	static final int[] storageMediumMap;
	static final int[] engineStatusMap;
	static final int[] showIndexKeywordMap;
	static final int[] isolationLevelMap;
	/**
	 * Indexed by CompletionType ordinal; it holds five entries, 1 through 5, including NO_RELEASE
	 * and RELEASE, not only the chain settings.
	 */
	static final int[] chainMap;
	static final int[] priorityMap;
	static final int[] delayedPriorityMap;
	/**
	 * Indexed by SelectDistinctMode ordinal: ALL 1, DISTINCT 2, DISTINCTROW 3.
	 */
	static final int[] selectModifierMap;
	static final int[] resultSizeMap;
	static final int[] cacheMap;
	static final int[] lockMap;
	/**
	 * Indexed by PartitionValuesType ordinal: the three LESSTHAN forms take 1 to 3 and IN takes 4.
	 */
	static final int[] partitionRangeMap;
	/**
	 * Indexed by PartitionHashKind ordinal, not PartitionKind; the latter has its own table,
	 * partitionKindMap.
	 */
	static final int[] partitionTypeMap;
	static final int[] partitionKindMap;
	/**
	 * Indexed by LoadDuplicateMode ordinal: IGNORED 1, REPLACE 2.
	 */
	static final int[] ignoreMap;
	/**
	 * Indexed by DropBehavior ordinal: CASCADE 1, RESTRICT 2, UNDEF 3.
	 */
	static final int[] cascadeMap;
	/**
	 * Indexed by LoadPriority ordinal: CONCURRENT 1, LOW 2, UNDEF 3.
	 */
	static final int[] concurrencyMap;
	static final int[] duplicateMap;
	static final int[] matchMap;
	static final int[] onEventMap;
	static final int[] referenceActionMap;
	static final int[] algorithmMap;
	static final int[] lockModeMap;
	static final int[] renameMap;
	static final int[] partitionScopeMap;
	static final int[] tablePartitionMap;
	static final int[] sessionPartitionMap;
	static final int[] lockPartitionMap;
	static final int[] dropPartitionMap;
	static final int[] alterPartitionMap;
	/**
	 * Indexed by TableLockType ordinal; it is the first table the static block fills.
	 */
	static final int[] accessModeMap;

	static {
		// Sizing by values().length gives one slot per constant, so indexing by ordinal can never
		// go out of bounds. Java zero-fills a new int array, which is why any constant not
		// assigned below reads 0.
		accessModeMap = new int[TableLockType.values().length];
		// NoSuchFieldError is raised when the enum class loaded at run time has no constant of the
		// referenced name. Catching it around each single assignment skips only that entry and
		// lets the rest of the table, and the class, still initialize. For example, accessModeMap
		// ends with READ at 1, READ_LOCAL at 2, LOW_PRIORITY_WRITE at 3 and WRITE at 4, whatever
		// ordinals those constants hold.
		try {
			accessModeMap[TableLockType.READ.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			accessModeMap[TableLockType.READ_LOCAL.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			accessModeMap[TableLockType.LOW_PRIORITY_WRITE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			accessModeMap[TableLockType.WRITE.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// The next six tables share one shape, ALL as 1 and PARTITION_NAMES as 2, each for its own
		// scope enum. They stay separate arrays because an ordinal from one enum is not a valid
		// index meaning in another enum's table.
		alterPartitionMap = new int[AlterPartitionScope.values().length];
		try {
			alterPartitionMap[AlterPartitionScope.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			alterPartitionMap[AlterPartitionScope.PARTITION_NAMES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		dropPartitionMap = new int[DropPartitionScope.values().length];
		try {
			dropPartitionMap[DropPartitionScope.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			dropPartitionMap[DropPartitionScope.PARTITION_NAMES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		lockPartitionMap = new int[LockPartitionScope.values().length];
		try {
			lockPartitionMap[LockPartitionScope.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			lockPartitionMap[LockPartitionScope.PARTITION_NAMES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		sessionPartitionMap = new int[SessionPartitionScope.values().length];
		try {
			sessionPartitionMap[SessionPartitionScope.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			sessionPartitionMap[SessionPartitionScope.PARTITION_NAMES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		tablePartitionMap = new int[TablePartitionScope.values().length];
		try {
			tablePartitionMap[TablePartitionScope.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			tablePartitionMap[TablePartitionScope.PARTITION_NAMES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		partitionScopeMap = new int[PartitionScope.values().length];
		try {
			partitionScopeMap[PartitionScope.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionScopeMap[PartitionScope.PARTITION_NAMES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// AS and TO get 1 and 2; both being nonzero lets a lookup result of 0 be told apart from
		// either keyword.
		renameMap = new int[RenameKeyword.values().length];
		try {
			renameMap[RenameKeyword.AS.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			renameMap[RenameKeyword.TO.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		importMap = new int[TablespaceAction.values().length];
		try {
			importMap[TablespaceAction.IMPORT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			importMap[TablespaceAction.DISCARD.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// Same pattern as renameMap: ENABLE and DISABLE become 1 and 2, and any other KeysToggle
		// constant stays 0.
		toggleMap = new int[KeysToggle.values().length];
		try {
			toggleMap[KeysToggle.ENABLE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			toggleMap[KeysToggle.DISABLE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// Here DEFAULT is a listed constant with its own number (1), which differs from the 0 that
		// an unlisted constant reads.
		lockModeMap = new int[AlterLockMode.values().length];
		try {
			lockModeMap[AlterLockMode.DEFAULT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			lockModeMap[AlterLockMode.NONE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			lockModeMap[AlterLockMode.SHARED.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			lockModeMap[AlterLockMode.EXCLUSIVE.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// AlterAlgorithm lists DEFAULT first as well, so DEFAULT is 1 in this table too, followed
		// by INPLACE 2 and COPY 3.
		algorithmMap = new int[AlterAlgorithm.values().length];
		try {
			algorithmMap[AlterAlgorithm.DEFAULT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			algorithmMap[AlterAlgorithm.INPLACE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			algorithmMap[AlterAlgorithm.COPY.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// ReferenceAction lists RESTRICT before CASCADE, so CASCADE is 2 here, while
		// DropBehavior.CASCADE below is 1; numbers follow the listing order within each table, not
		// the keyword.
		referenceActionMap = new int[ReferenceAction.values().length];
		try {
			referenceActionMap[ReferenceAction.RESTRICT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			referenceActionMap[ReferenceAction.CASCADE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			referenceActionMap[ReferenceAction.SET_NULL.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			referenceActionMap[ReferenceAction.NO_ACTION.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// ReferenceEvent has only two listed constants: ON_DELETE reads 1 and ON_UPDATE reads 2.
		onEventMap = new int[ReferenceEvent.values().length];
		try {
			onEventMap[ReferenceEvent.ON_DELETE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			onEventMap[ReferenceEvent.ON_UPDATE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		matchMap = new int[MatchType.values().length];
		try {
			matchMap[MatchType.MATCH_FULL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			matchMap[MatchType.MATCH_PARTIAL.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			matchMap[MatchType.MATCH_SIMPLE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// UNDEF gets its own number (3) rather than being left at 0. In this table and the other
		// UNDEF tables below, an undefined setting can therefore be told apart from a constant the
		// block does not list.
		duplicateMap = new int[DuplicateMode.values().length];
		try {
			duplicateMap[DuplicateMode.IGNORE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			duplicateMap[DuplicateMode.REPLACE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			duplicateMap[DuplicateMode.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		concurrencyMap = new int[LoadPriority.values().length];
		try {
			concurrencyMap[LoadPriority.CONCURRENT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			concurrencyMap[LoadPriority.LOW.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			concurrencyMap[LoadPriority.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// With three listed constants, UNDEF lands on 3 here, just as in duplicateMap and
		// concurrencyMap.
		cascadeMap = new int[DropBehavior.values().length];
		try {
			cascadeMap[DropBehavior.CASCADE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cascadeMap[DropBehavior.RESTRICT.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cascadeMap[DropBehavior.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// No UNDEF entry is listed for LoadDuplicateMode, so any constant other than IGNORED and
		// REPLACE reads 0.
		ignoreMap = new int[LoadDuplicateMode.values().length];
		try {
			ignoreMap[LoadDuplicateMode.IGNORED.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			ignoreMap[LoadDuplicateMode.REPLACE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// HASH and KEY get 1 and 2 here, the same numbers as in partitionTypeMap below, but RANGE
		// 3 and LIST 4 exist only in this table.
		partitionKindMap = new int[PartitionKind.values().length];
		try {
			partitionKindMap[PartitionKind.HASH.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionKindMap[PartitionKind.KEY.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionKindMap[PartitionKind.RANGE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionKindMap[PartitionKind.LIST.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		partitionTypeMap = new int[PartitionHashKind.values().length];
		try {
			partitionTypeMap[PartitionHashKind.HASH.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionTypeMap[PartitionHashKind.KEY.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// The three LESSTHAN variants are numbered 1 to 3 before IN, so a value of 1 to 3 covers
		// all the less-than forms of PartitionValuesType.
		partitionRangeMap = new int[PartitionValuesType.values().length];
		try {
			partitionRangeMap[PartitionValuesType.LESSTHAN_EXPR.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionRangeMap[PartitionValuesType.LESSTHAN_VALUELIST.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionRangeMap[PartitionValuesType.LESSTHAN_MAXVALUE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			partitionRangeMap[PartitionValuesType.IN.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// FOR_UPDATE 1 and LOCK_IN_SHARE_MODE 2, with UNDEF at 3 for a select that carries neither
		// lock clause.
		lockMap = new int[SelectLockMode.values().length];
		try {
			lockMap[SelectLockMode.FOR_UPDATE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			lockMap[SelectLockMode.LOCK_IN_SHARE_MODE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			lockMap[SelectLockMode.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// Same three-slot shape as lockMap: two keywords, then UNDEF as 3.
		cacheMap = new int[SelectCacheMode.values().length];
		try {
			cacheMap[SelectCacheMode.SQL_CACHE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cacheMap[SelectCacheMode.SQL_NO_CACHE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			cacheMap[SelectCacheMode.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// SQL_BIG_RESULT 1, SQL_SMALL_RESULT 2, UNDEF 3.
		resultSizeMap = new int[SelectResultSize.values().length];
		try {
			resultSizeMap[SelectResultSize.SQL_BIG_RESULT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			resultSizeMap[SelectResultSize.SQL_SMALL_RESULT.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			resultSizeMap[SelectResultSize.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		selectModifierMap = new int[SelectDistinctMode.values().length];
		try {
			selectModifierMap[SelectDistinctMode.ALL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			selectModifierMap[SelectDistinctMode.DISTINCT.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			selectModifierMap[SelectDistinctMode.DISTINCTROW.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// DelayedPriority lists three constants, so its UNDEF is 3.
		delayedPriorityMap = new int[DelayedPriority.values().length];
		try {
			delayedPriorityMap[DelayedPriority.DELAY.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			delayedPriorityMap[DelayedPriority.LOW.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			delayedPriorityMap[DelayedPriority.UNDEF.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// WritePriority lists four constants, so its UNDEF is 4; the number for UNDEF depends on
		// how many constants come before it in each table.
		priorityMap = new int[WritePriority.values().length];
		try {
			priorityMap[WritePriority.DELAY.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			priorityMap[WritePriority.HIGH.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			priorityMap[WritePriority.LOW.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			priorityMap[WritePriority.UNDEF.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// Five entries: CHAIN 1, NO_CHAIN 2, NO_RELEASE 3, RELEASE 4 and UN_DEF 5. Together with
		// fulltextModeMap, this holds the highest number used in any table, which is 5.
		chainMap = new int[CompletionType.values().length];
		try {
			chainMap[CompletionType.CHAIN.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			chainMap[CompletionType.NO_CHAIN.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			chainMap[CompletionType.NO_RELEASE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			chainMap[CompletionType.RELEASE.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			chainMap[CompletionType.UN_DEF.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		// The levels are listed alphabetically, so the numbers 1 to 4 do not follow isolation
		// strength; for example, READ_UNCOMMITTED is 2, after READ_COMMITTED at 1.
		isolationLevelMap = new int[IsolationLevel.values().length];
		try {
			isolationLevelMap[IsolationLevel.READ_COMMITTED.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			isolationLevelMap[IsolationLevel.READ_UNCOMMITTED.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			isolationLevelMap[IsolationLevel.REPEATABLE_READ.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			isolationLevelMap[IsolationLevel.SERIALIZABLE.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// INDEX, INDEXES and KEYS get separate numbers 1 to 3, so the keyword that was used stays
		// distinguishable even where its meaning is the same.
		showIndexKeywordMap = new int[ShowIndexKeyword.values().length];
		try {
			showIndexKeywordMap[ShowIndexKeyword.INDEX.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			showIndexKeywordMap[ShowIndexKeyword.INDEXES.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			showIndexKeywordMap[ShowIndexKeyword.KEYS.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// Three listed constants, INNODB_MUTEX 1, INNODB_STATUS 2 and PERFORMANCE_SCHEMA_STATUS 3;
		// any other EngineStatusType reads 0.
		engineStatusMap = new int[EngineStatusType.values().length];
		try {
			engineStatusMap[EngineStatusType.INNODB_MUTEX.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			engineStatusMap[EngineStatusType.INNODB_STATUS.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			engineStatusMap[EngineStatusType.PERFORMANCE_SCHEMA_STATUS.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// DISK 1, MEMORY 2, with DEFAULT listed last as 3.
		storageMediumMap = new int[StorageMedium.values().length];
		try {
			storageMediumMap[StorageMedium.DISK.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			storageMediumMap[StorageMedium.MEMORY.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			storageMediumMap[StorageMedium.DEFAULT.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// TriStateFlag lists FALSE before TRUE, so FALSE is 1 and TRUE is 2.
		triStateFlagMap = new int[TriStateFlag.values().length];
		try {
			triStateFlagMap[TriStateFlag.FALSE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			triStateFlagMap[TriStateFlag.TRUE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			triStateFlagMap[TriStateFlag.DEFAULT.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// BooleanOrDefault uses the same order as TriStateFlag: FALSE 1, TRUE 2, DEFAULT 3.
		booleanOrDefaultMap = new int[BooleanOrDefault.values().length];
		try {
			booleanOrDefaultMap[BooleanOrDefault.FALSE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			booleanOrDefaultMap[BooleanOrDefault.TRUE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			booleanOrDefaultMap[BooleanOrDefault.DEFAULT.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// BooleanOption lists TRUE first, so TRUE is 1 here but 2 in the two tables above; the
		// value read from one boolean-like table cannot be compared with another's.
		booleanOptionMap = new int[BooleanOption.values().length];
		try {
			booleanOptionMap[BooleanOption.TRUE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			booleanOptionMap[BooleanOption.FALSE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			booleanOptionMap[BooleanOption.DEFAULT.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// Only BTREE 1 and HASH 2 are listed; any further IndexType constant reads 0.
		indexTypeMap = new int[IndexType.values().length];
		try {
			indexTypeMap[IndexType.BTREE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexTypeMap[IndexType.HASH.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// OrderDirection has a single listed entry.
		orderDirectionMap = new int[OrderDirection.values().length];
		try {
			orderDirectionMap[OrderDirection.DESC.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		// Indexed by IndexHintScope ordinal: GROUP_BY 1, ORDER_BY 2, JOIN 3, ALL 4.
		indexHintTargetMap = new int[IndexHintScope.values().length];
		try {
			indexHintTargetMap[IndexHintScope.GROUP_BY.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexHintTargetMap[IndexHintScope.ORDER_BY.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexHintTargetMap[IndexHintScope.JOIN.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexHintTargetMap[IndexHintScope.ALL.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// Indexed by IndexHintKeyword ordinal: INDEX 1, KEY 2.
		indexHintTypeMap = new int[IndexHintKeyword.values().length];
		try {
			indexHintTypeMap[IndexHintKeyword.INDEX.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexHintTypeMap[IndexHintKeyword.KEY.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// Indexed by IndexHintAction ordinal: FORCE 1, IGNORE 2, USE 3.
		indexHintMap = new int[IndexHintAction.values().length];
		try {
			indexHintMap[IndexHintAction.FORCE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexHintMap[IndexHintAction.IGNORE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			indexHintMap[IndexHintAction.USE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		scopeMap = new int[VariableScope.values().length];
		try {
			scopeMap[VariableScope.GLOBAL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			scopeMap[VariableScope.SESSION.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// FulltextSearchMode gets five entries; IN_NATURAL_LANGUAGE_MODE_WITH_QUERY_EXPANSION and
		// WITH_QUERY_EXPANSION are separate constants with separate numbers, 3 and 4, and _DEFAULT
		// is 5.
		fulltextModeMap = new int[FulltextSearchMode.values().length];
		try {
			fulltextModeMap[FulltextSearchMode.IN_BOOLEAN_MODE.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			fulltextModeMap[FulltextSearchMode.IN_NATURAL_LANGUAGE_MODE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// The long constant name is split over two lines, but it is still one assignment
			// inside one try.
			fulltextModeMap[FulltextSearchMode.IN_NATURAL_LANGUAGE_MODE_WITH_QUERY_EXPANSION
					.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			fulltextModeMap[FulltextSearchMode.WITH_QUERY_EXPANSION.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			fulltextModeMap[FulltextSearchMode._DEFAULT.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		// TrimDirection lists DEFAULT first as 1, then BOTH 2, LEADING 3 and TRAILING 4.
		trimDirectionMap = new int[TrimDirection.values().length];
		try {
			trimDirectionMap[TrimDirection.DEFAULT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			trimDirectionMap[TrimDirection.BOTH.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			trimDirectionMap[TrimDirection.LEADING.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// This is the last assignment; by now every one of the 44 blank static final fields
			// has been assigned exactly once. A new table field needs its own assignment in this
			// block, or the class will not compile.
			trimDirectionMap[TrimDirection.TRAILING.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
	}
}
