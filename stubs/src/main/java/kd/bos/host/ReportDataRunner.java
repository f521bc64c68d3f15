// Stand-in host: runs a report's data pipeline (data handle, source blocks, transforms, columns) for one query.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public final class ReportDataRunner {
    private ReportDataRunner() { }

    /** What a query produced: the rows (references resolved to store rows) and the columns to show. */
    public static final class Result {
        public final List<DynamicObject> rows;
        public final List<AbstractReportColumn> columns;

        Result(List<DynamicObject> rows, List<AbstractReportColumn> columns) {
            this.rows = rows;
            this.columns = columns;
        }
    }

    /** The "report" section of the report's metadata. */
    public static JSONObject reportMeta(String reportName) {
        JSONObject meta = Metadata.get(reportName);
        JSONObject rpt = meta == null ? null : meta.getJSONObject("report");
        if (rpt == null) {
            throw new IllegalStateException("No report metadata for " + reportName);
        }
        return rpt;
    }

    public static Result run(String reportName, ReportQueryParam param) {
        JSONObject rpt = reportMeta(reportName);
        IReportDataHandle handle = newHandle(rpt.getString("dataHandle"));
        ReportDataCtx ctx = new ReportDataCtx();
        ctx.getParams().putAll(param.getCustomParam());
        JobSession job = AlgoX.createSession("report_" + reportName);
        ctx.setCurrentJob(job);

        handle.setupCtx(ctx);
        List<SrcBlockConf> blocks = readBlocks(rpt);
        handle.modifyBlocks(blocks, ctx);
        Map<String, ReportColumn> colMeta = columnMeta(rpt);
        DataSetX data = null;
        for (SrcBlockConf block : blocks) {
            DataSetX x = readBlock(block, ctx, colMeta);
            data = data == null ? x : data.union(x);
        }
        if (data == null) {
            throw new IllegalStateException("Report " + reportName + " has no source blocks");
        }
        data = applyX(data, xs -> handle.transFormAfterUnion(xs, ctx));
        handle.beforeGroupData(ctx);
        data = applyX(data, xs -> handle.transFormAfterGroup(xs, ctx));
        handle.beforeAddSumRow(ctx);
        data = applyX(data, xs -> handle.transFormAfterAddSumRow(xs, ctx));

        DataSetOutput out = new DataSetOutput(data.getRowMeta());
        data.output(out);
        job.commit(60, TimeUnit.MINUTES);
        DataSet ds = job.readDataSet(out.getId());
        List<IDataTransform> ts = new ArrayList<>();
        handle.transformResult(ts, ctx);
        for (IDataTransform t : ts) {
            ds = t.doTransform(ds);
        }
        // Fresh columns for the handle: colMeta stays as the metadata gives it.
        List<AbstractReportColumn> cols = handle.buildShowColumn(new ArrayList<AbstractReportColumn>(columnMeta(rpt).values()), ctx);
        return new Result(toRows(reportName, ds, colMeta), cols);
    }

    private static IReportDataHandle newHandle(String className) {
        try {
            return (IReportDataHandle) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create report data handle " + className, e);
        }
    }

    /** Runs over the data, in order, the transforms that collect puts in a new list. */
    private static DataSetX applyX(DataSetX data, Consumer<List<IDataXTransform>> collect) {
        List<IDataXTransform> xs = new ArrayList<>();
        collect.accept(xs);
        for (IDataXTransform t : xs) {
            data = t.doTransform(data);
        }
        return data;
    }

    /** Blocks from metadata: [{"name", "entity", "fields": {reportField: sourcePath | constant}}]. */
    static List<SrcBlockConf> readBlocks(JSONObject rpt) {
        List<SrcBlockConf> blocks = new ArrayList<>();
        JSONArray arr = rpt.getJSONArray("blocks");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject b = arr.getJSONObject(i);
            SrcBlockConf conf = new SrcBlockConf(b.getString("name"), b.getString("entity"));
            JSONObject fields = b.getJSONObject("fields");
            for (String key : fields.keySet()) {
                conf.getFieldMap().put(key, fields.getString(key));
            }
            blocks.add(conf);
        }
        return blocks;
    }

    /** Reads one block through an OrmInput of the current job: mapped paths under report field names, then the constants. */
    static DataSetX readBlock(SrcBlockConf block, ReportDataCtx ctx, Map<String, ReportColumn> colMeta) {
        StringBuilder select = new StringBuilder();
        List<Field> constFields = new ArrayList<>();
        List<Object> constValues = new ArrayList<>();
        for (Map.Entry<String, String> e : block.getFieldMap().entrySet()) {
            String src = e.getValue().trim();
            if (isConstant(src)) {
                DataType type = dataType(colMeta.get(e.getKey()));
                constFields.add(new Field(e.getKey(), type));
                constValues.add(constant(src, type));
            } else {
                select.append(select.length() == 0 ? "" : ",").append(src).append(' ').append(e.getKey());
            }
        }
        if (ctx.isShowBlockEntity()) {
            constFields.add(new Field("srcentity", DataType.StringType));
            constValues.add(block.getSrcEntity());
        }
        List<QFilter> filters = new ArrayList<>();
        if (ctx.getFixedFs() != null) {
            for (QFilter f : ctx.getFixedFs()) {
                filters.add(translate(f, block.getFieldMap()));
            }
        }
        if (block.getDataFs() != null) {
            filters.add(block.getDataFs());
        }
        OrmInput input = new OrmInput("report_" + block.getName(), block.getSrcEntity(), select.toString(),
                filters.toArray(new QFilter[0]));
        DataSetX x = ctx.getCurrentJob().fromInput(input);
        if (!constFields.isEmpty()) {
            x = x.addFields(constFields.toArray(new Field[0]), constValues.toArray());
        }
        return x;
    }

    /** A filter written in report fields, rewritten in the block's source paths (the first path segment goes through the map). */
    static QFilter translate(QFilter filter, Map<String, String> fieldMap) {
        JSONObject json = JSON.parseObject(filter.toSerializedString());
        translateJson(json, fieldMap);
        return QFilter.fromSerializedString(json.toJSONString());
    }

    private static void translateJson(JSONObject json, Map<String, String> fieldMap) {
        if (!"expr".equals(json.getString("cp"))) {
            String p = json.getString("p");
            int dot = p.indexOf('.');
            String root = dot < 0 ? p : p.substring(0, dot);
            String mapped = fieldMap.get(root);
            if (mapped != null && !isConstant(mapped.trim())) {
                json.put("p", mapped.trim() + (dot < 0 ? "" : p.substring(dot)));
            }
        }
        JSONArray nests = json.getJSONArray("n");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            translateJson(nests.getJSONArray(i).getJSONObject(1), fieldMap);
        }
    }

    static boolean isConstant(String src) {
        return src.startsWith("'") || "null".equalsIgnoreCase(src) || src.matches("-?\\d+(\\.\\d+)?[lL]?")
                || "true".equalsIgnoreCase(src) || "false".equalsIgnoreCase(src);
    }

    private static Object constant(String src, DataType type) {
        if ("null".equalsIgnoreCase(src)) {
            return null;
        }
        Object v;
        if (src.startsWith("'")) {
            v = src.substring(1, src.length() - 1);
        } else if ("true".equalsIgnoreCase(src) || "false".equalsIgnoreCase(src)) {
            v = Boolean.valueOf(src);
        } else {
            v = new BigDecimal(src.replaceAll("[lL]$", ""));
        }
        return type.convert(v);
    }

    /** The data type of a column kind: text, integer, long, decimal/amount/qty/price, boolean, date, or an entity (its id). */
    static DataType dataType(ReportColumn col) {
        if (col == null) {
            return DataType.StringType;
        }
        if (col.getEntityId() != null) {
            return DataType.LongType;
        }
        switch (col.getFieldType()) {
            case "integer": return DataType.IntegerType;
            case "long": return DataType.LongType;
            case "decimal": case "amount": case "qty": case "price": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            case "date": return DataType.DateType;
            default: return DataType.StringType;
        }
    }

    private static final Set<String> PLAIN_TYPES = new HashSet<>(Arrays.asList(
            "text", "integer", "long", "decimal", "amount", "qty", "price", "boolean", "date"));

    /** The report's columns from metadata: [{"key", "type", "caption", "hide"}]; a type that is no plain kind names the referenced entity. */
    public static Map<String, ReportColumn> columnMeta(JSONObject rpt) {
        Map<String, ReportColumn> cols = new LinkedHashMap<>();
        JSONArray arr = rpt.getJSONArray("columns");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject c = arr.getJSONObject(i);
            ReportColumn col = new ReportColumn();
            col.setFieldKey(c.getString("key"));
            String type = c.getString("type") == null ? "text" : c.getString("type");
            if (PLAIN_TYPES.contains(type)) {
                col.setFieldType(type);
            } else {
                col.setFieldType("basedata");
                col.setEntityId(type);
            }
            col.setCaption(new LocaleString(c.getString("caption") == null ? col.getFieldKey() : c.getString("caption")));
            col.setHide(c.getBooleanValue("hide"));
            cols.put(col.getFieldKey(), col);
        }
        return cols;
    }

    /** Every data field of a row; a basedata column's id becomes the referenced store row (null when empty). */
    static List<DynamicObject> toRows(String reportName, DataSet ds, Map<String, ReportColumn> colMeta) {
        List<DynamicObject> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            DynamicObject row = new DynamicObject(reportName);
            for (int i = 0; i < names.length; i++) {
                Object v = r.get(i);
                ReportColumn col = colMeta.get(names[i]);
                if (col != null && col.getEntityId() != null && !(v instanceof DynamicObject)) {
                    v = reference(col.getEntityId(), v);
                }
                row.set(names[i], v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The store row of entity with that id, or null for an empty id. */
    static DynamicObject reference(String entity, Object id) {
        if (id == null || "".equals(id) || " ".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            return null;
        }
        for (DynamicObject row : Store.rows(entity)) {
            Object pk = row.getPkValue();
            if (pk.equals(id) || pk.toString().equals(id.toString())) {
                return row;
            }
        }
        return null;
    }

    /** Host helper for printing: the leaf columns of a column tree, in order. */
    public static List<ReportColumn> leafColumns(List<AbstractReportColumn> cols) {
        List<ReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                leaves.addAll(leafColumns(((ReportColumnGroup) c).getChildren()));
            } else if (c instanceof ReportColumn) {
                leaves.add((ReportColumn) c);
            }
        }
        return leaves;
    }
}
