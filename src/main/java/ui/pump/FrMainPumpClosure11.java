package ui.pump;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ui.NumberUtil;

final class FrMainPumpClosure11 implements ActionListener {
   private FrMainPump pump;

   FrMainPumpClosure11(FrMainPump pump) {
      this.pump = pump;
   }

   public final void actionPerformed(ActionEvent e) {
      this.pump.refreshTimer.setRepeats(false);
      if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("HP0")) {
         this.pump.testTable.setModel(this.pump.hp0TableModel);
      } else if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("CP2")) {
         this.pump.testTable.setModel(this.pump.cp2TableModel);
      } else {
         this.pump.testTable.setModel(this.pump.defaultTableModel);
      }

      Integer[] columns = new Integer[] {Integer.valueOf(0), Integer.valueOf(1)};
      int count = columns.length;

      int i;
      int column;
      for(i = 0; i < count; ++i) {
         column = columns[i].intValue();
         this.pump.testTable.getColumnModel().getColumn(column).setMaxWidth(32);
         this.pump.testTable.getColumnModel().getColumn(column).setMinWidth(32);
         this.pump.testTable.getColumnModel().getColumn(column).setPreferredWidth(32);
      }

      this.pump.testTable.getTableHeader().setPreferredSize(new Dimension(10000, 64));
      this.pump.testTable.setAutoResizeMode(4);
      NumberUtil.configureTable(this.pump.testTable);
      if(this.pump.testList.getModel().getSize() <= 0) {
         PumpTest.reload(true, -1L);
      }

      if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("HP0")) {
         this.pump.standardControls.setVisible(false);
         this.pump.standardGauges.setVisible(false);
         this.pump.hp0Controls.setVisible(true);
         this.pump.standardDutyPanel.setVisible(false);
         this.pump.standardAmperagePanel.setVisible(false);
         this.pump.hp0DutyPanel.setVisible(true);
         this.pump.cp2Controls.setVisible(false);
      } else if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("CP2")) {
         this.pump.standardControls.setVisible(false);
         this.pump.standardGauges.setVisible(false);
         this.pump.hp0Controls.setVisible(false);
         this.pump.standardDutyPanel.setVisible(false);
         this.pump.standardAmperagePanel.setVisible(false);
         this.pump.hp0DutyPanel.setVisible(false);
         this.pump.cp2Controls.setVisible(true);
      } else {
         this.pump.standardControls.setVisible(true);
         this.pump.standardGauges.setVisible(true);
         this.pump.hp0Controls.setVisible(false);
         this.pump.standardDutyPanel.setVisible(true);
         this.pump.standardAmperagePanel.setVisible(true);
         this.pump.hp0DutyPanel.setVisible(false);
         this.pump.cp2Controls.setVisible(false);
      }

      this.pump.testTable.setAutoResizeMode(2);
      this.pump.tablePane.setVisible(true);
      this.pump.testTable.setShowGrid(true);
      this.pump.testTable.setShowHorizontalLines(true);
      this.pump.testTable.setShowVerticalLines(true);
   }
}
