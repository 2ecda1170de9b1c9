/*
 * Holds a syntax-tree statement naming a table, an optional partition assignment list and a file
 * format string. Both public constructors pass to a private one that stores all three values as
 * given, with no null checks. accept calls visitAlterFileFormat, and getChildren reports no
 * children. equals and hashCode compare all three fields.
 */
package io.braberix.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class AlterFileFormat
        extends Statement
{
    private final QualifiedName name;
    private final Optional<List<AssignmentItem>> partitionList;
    private final String fileFormat;

    public AlterFileFormat(QualifiedName name, Optional<List<AssignmentItem>> partitionList, String fileFormat)
    {
        this(Optional.empty(), name, partitionList, fileFormat);
    }

    public AlterFileFormat(NodeLocation location, QualifiedName name, Optional<List<AssignmentItem>> partitionList,
            String fileFormat)
    {
        this(Optional.of(location), name, partitionList, fileFormat);
    }

    private AlterFileFormat(Optional<NodeLocation> location, QualifiedName name,
            Optional<List<AssignmentItem>> partitionList, String fileFormat)
    {
        super(location);
        this.name = name;
        this.partitionList = partitionList;
        // The file format is kept as raw text with no validation or normalization. Two nodes whose
        // format strings differ only in letter case are therefore unequal.
        this.fileFormat = fileFormat;
    }

    public QualifiedName getName()
    {
        return name;
    }

    public Optional<List<AssignmentItem>> getPartitionList()
    {
        return partitionList;
    }

    public String getFileFormat()
    {
        return fileFormat;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitAlterFileFormat(this, context);
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return ImmutableList.of();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, partitionList, fileFormat);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // An exact class check, so a subclass instance never equals this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AlterFileFormat alterFileFormat = (AlterFileFormat) obj;
        return Objects.equals(name, alterFileFormat.name) && Objects.equals(partitionList, alterFileFormat.partitionList)
                && Objects.equals(fileFormat, alterFileFormat.fileFormat);
    }

    @Override
    public String toString()
    {
        // The name field is printed under the label table, not name.
        return MoreObjects.toStringHelper(this).add("table", name).add("partitionList", partitionList)
                .add("fileFormat", fileFormat).toString();
    }
}
